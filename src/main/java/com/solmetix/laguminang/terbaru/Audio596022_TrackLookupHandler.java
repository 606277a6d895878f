/*
 * Ties a lookup result to the item it was started for. Success passes straight to showTrackInfo on
 * the calling thread, while failure posts the error task to the UI thread.
 */
package com.solmetix.laguminang.terbaru;

/**
 * Lookup callback bound to one item; a found track is handed back to the activity together with
 * that item.
 */
final class Audio596022_TrackLookupHandler implements Callbacks.TrackLookupListener {
    final Audio596022 audio;
    final AudioItem item;

    Audio596022_TrackLookupHandler(Audio596022 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackFound(StreamStatus status) {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String html, int code) {
        // The error toast is posted whether or not the HTML is kept.
        audio.runOnUiThread(new Audio596022_TrackInfoErrorTask(audio));
        // Only codes -3 and -1 keep the returned HTML; other failures leave lastBadHtml as it was.
        if ((code == -3) || (code == -1))
            audio.lastBadHtml = html;
    }
}
