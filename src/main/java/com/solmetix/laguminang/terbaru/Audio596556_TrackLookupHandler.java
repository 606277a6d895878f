/*
 * Lookup callback bound to one Audio596556 item. Success is passed directly to showTrackInfo with
 * that item. Failure posts the error task to the UI thread and may keep the text in lastBadHtml.
 */
package com.solmetix.laguminang.terbaru;

final class Audio596556_TrackLookupHandler implements Callbacks.TrackLookupListener {
    final Audio596556 owner;
    final AudioItem item;

    Audio596556_TrackLookupHandler(Audio596556 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackFound(StreamStatus trinfo) {
        owner.showTrackInfo(item, trinfo);
    }

    @Override
    public final void onError(String s, int status) {
        owner.runOnUiThread(new Audio596556_TrackInfoErrorTask(owner));
        // Only statuses -3 and -1 record the text; every other status is ignored.
        if (status == -3 || status == -1) {
            owner.lastBadHtml = s;
        }
    }
}
