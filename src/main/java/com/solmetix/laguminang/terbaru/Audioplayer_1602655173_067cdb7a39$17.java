package com.solmetix.laguminang.terbaru;

/**
 * Fills the owner's info fields for item and switches from dialog 3 to dialog 2. When no TrackInfo
 * arrives, artist, album and year are left blank.
 */
final class TrackInfoLoadedCallback
implements
    TrackInfoCallback
{
  final Audioplayer_1602655173_067cdb7a39 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Audioplayer_1602655173_067cdb7a39 paramOwner, AudioItem paramAudioItem)
  {
    owner = paramOwner;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    owner.removeDialog(3);
    Audioplayer_1602655173_067cdb7a39.access$5300(owner);
    // Title and path always come from item, never from the TrackInfo.
    owner.infoTitle = item.title;
    if (paramTrackInfo != null)
    {
      owner.infoArtist = paramTrackInfo.artist;
      owner.infoAlbum = paramTrackInfo.album;
      owner.infoYear = paramTrackInfo.year;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoComment = "";
    owner.infoPath = item.path;
    Audioplayer_1602655173_067cdb7a39.access$5100(owner);
    owner.showingTrackInfo = true;
    Audioplayer_1602655173_067cdb7a39.access$5500(owner);
    owner.showDialog(2);
  }
}
