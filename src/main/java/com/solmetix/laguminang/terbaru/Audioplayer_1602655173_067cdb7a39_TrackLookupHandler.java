package com.solmetix.laguminang.terbaru;

/**
 * Passes the finished track to owner together with the item it was created for.
 */
final class Audioplayer_1602655173_067cdb7a39_TrackLookupHandler
implements
    Callbacks.TrackLookupListener
{
  final Audio596567 owner;
  final AudioItem item;

  Audioplayer_1602655173_067cdb7a39_TrackLookupHandler(Audio596567 paramOwner, AudioItem paramAudioItem)
  {
    owner = paramOwner;
    item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update the status message. All other codes are ignored.
    if (paramInt == -3 || paramInt == -1)
    {
      owner.lastBadHtml = paramString;
    }
  }

  @Override
  public final void onTrackFound(TrackInfo2 paramTrack)
  {
    owner.showTrackInfo(item, paramTrack);
  }
}
