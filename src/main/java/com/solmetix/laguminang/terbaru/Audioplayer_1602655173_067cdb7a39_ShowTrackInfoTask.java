/*
 * Runnable that shows the owner's info dialog for one AudioItem without tags, after closing dialog
 * 3 and clearing the owner's trackInfoTask and pendingTrackInfoItem. Every field is set before
 * showDialog(2).
 */
package com.solmetix.laguminang.terbaru;

/**
 * Shows the info dialog using only item's title and path. Artist, album, year and comment are
 * always blank.
 */
final class Audioplayer_1602655173_067cdb7a39_ShowTrackInfoTask
implements
    Runnable
{
  final Audio596567 owner;
  final AudioItem item;

  Audioplayer_1602655173_067cdb7a39_ShowTrackInfoTask(Audio596567 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    owner.trackInfoScrollY = 0;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    // trackInfoDescription takes the item's description field.
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
