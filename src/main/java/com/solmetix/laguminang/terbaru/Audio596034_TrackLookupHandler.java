/*
 * Lookup callback bound to one Audio596034 item. A found status goes straight to showTrackInfo
 * with that item. An error posts the error task to the UI thread, then may record the text.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596034_TrackLookupHandler
    implements Callbacks.TrackLookupListener
{

    Audio596034_TrackLookupHandler(Audio596034 audio596034, AudioItem audioitem)
    {
        owner = audio596034;
        item = audioitem;
    }

    @Override
    public final void onTrackFound(StreamStatus status)
    {
        owner.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Posted for every error code.
        owner.runOnUiThread(new Audio596034_TrackInfoErrorTask(owner));
        // Only error codes -3 and -1 keep the response text in lastBadHtml; any other error leaves
        // the previous value in place.
        if (code == -3 || code == -1)
        {
            owner.lastBadHtml = url;
        }
    }

    final Audio596034 owner;
    final AudioItem item;
}
