/*
 * Sends a stream status lookup for one AudioItem back to its owner. A found status goes to
 * showTrackInfo with the item captured at construction, and onError may leave the failing url in
 * the owner's lastBadHtml.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926_TrackLookupHandler implements Callbacks.TrackLookupListener {

    Audioplayer_1602647351_9223cfe926_TrackLookupHandler(Audio596034 activity, AudioItem item) {
        owner = activity;
        val$a = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; any other code is
        // dropped.
        if (code == - 3 || code == - 1) {
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onTrackFound(StreamStatus result) {
        owner.showTrackInfo(val$a, result);
    }

    final Audio596034 owner;
    final AudioItem val$a;
}
