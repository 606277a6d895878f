/*
 * Bridges a stream status lookup to the owner for one AudioItem. onTrackFound calls showTrackInfo
 * with the item captured at construction, and onError keeps the url in lastBadHtml for some codes
 * only.
 */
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

  Audioplayer_1602655173_067cdb7a39_TrackLookupHandler(Audio596567 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record the stream's url. All other codes are ignored.
    if (code == -3 || code == -1)
    {
      owner.lastBadHtml = url;
    }
  }

  @Override
  public final void onTrackFound(StreamStatus status)
  {
    owner.showTrackInfo(item, status);
  }
}
