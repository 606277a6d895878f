package com.solmetix.laguminang.terbaru;

/**
 * Passes the finished track to owner together with the item it was created for.
 */
final class TrackDownloadCallback
implements
    Downloader.Callback
{
  final Audioplayer_1602655173_067cdb7a39 owner;
  final AudioItem item;

  TrackDownloadCallback(Audioplayer_1602655173_067cdb7a39 paramOwner, AudioItem paramAudioItem)
  {
    owner = paramOwner;
    item = paramAudioItem;
  }

  @Override
  public final void onMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update the status message. All other codes are ignored.
    if (paramInt == -3 || paramInt == -1)
    {
      owner.statusMessage = paramString;
    }
  }

  @Override
  public final void onComplete(Track paramTrack)
  {
    Audioplayer_1602655173_067cdb7a39.access$3300(owner, item, paramTrack);
  }
}
