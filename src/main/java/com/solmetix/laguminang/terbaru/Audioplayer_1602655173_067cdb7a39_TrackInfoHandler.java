/*
 * Listener for the tag read started for one AudioItem. On any result, null or not, it clears the
 * owner's trackInfoTask and pendingTrackInfoItem and fills every trackInfo field before
 * showDialog(2), so the dialog never opens half filled.
 */
package com.solmetix.laguminang.terbaru;

/**
 * Fills the owner's info fields for item and switches from dialog 3 to dialog 2. When no TrackInfo
 * arrives, artist, album and year are left blank.
 */
final class Audioplayer_1602655173_067cdb7a39_TrackInfoHandler
implements
    TrackInfoListener
{
  final Audio596567 owner;
  final AudioItem item;

  Audioplayer_1602655173_067cdb7a39_TrackInfoHandler(Audio596567 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;
    // Title and path always come from item, never from the TrackInfo.
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is never taken from the result; it is always blanked.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    // The scroll position goes back to 0 for each new result.
    owner.trackInfoScrollY = 0;
    owner.showDialog(2);
  }
}
