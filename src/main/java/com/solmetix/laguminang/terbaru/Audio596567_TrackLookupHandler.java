/*
 * Lookup callback bound to one Audio596567 item. A found status is passed on to showTrackInfo with
 * that item directly. An error posts the error task to the UI thread and may store the returned
 * HTML.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596567_TrackLookupHandler
    implements Callbacks.TrackLookupListener
{

    final Audio596567 audio;
    final AudioItem item;

    Audio596567_TrackLookupHandler(Audio596567 inAudio, AudioItem inItem)
    {
        super();
        audio = inAudio;
        item = inItem;
    }

    @Override
    public final void onTrackFound(StreamStatus track)
    {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        audio.runOnUiThread(new Audio596567_TrackInfoErrorTask(audio));
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored here.
        if(errorCode == -3 || errorCode == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
