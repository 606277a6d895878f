package com.solmetix.laguminang.terbaru;

/**
 * Shows the info dialog using only item's title and path. Artist, album, year and comment are
 * always blank.
 */
final class ShowTrackInfoRunnable
implements
    Runnable
{
  final Audioplayer_1602655173_067cdb7a39 owner;
  final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1602655173_067cdb7a39 paramOwner, AudioItem paramAudioItem)
  {
    owner = paramOwner;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audioplayer_1602655173_067cdb7a39.access$5300(owner);
    Audioplayer_1602655173_067cdb7a39.access$5500(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1602655173_067cdb7a39.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
