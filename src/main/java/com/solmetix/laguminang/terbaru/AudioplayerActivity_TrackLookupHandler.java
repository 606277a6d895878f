/*
 * Passes one item's stream lookup to the Audio596556 activity. A found StreamStatus goes to
 * showTrackInfo together with the item. Errors show nothing to the user; codes -3 and -1 only
 * store the url in lastBadHtml.
 */
package com.solmetix.laguminang.terbaru;

final class AudioplayerActivity_TrackLookupHandler implements Callbacks.TrackLookupListener {
    final Audio596556 activity;

    final AudioItem item;

    AudioplayerActivity_TrackLookupHandler(final Audio596556 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackFound(final StreamStatus track) {
        this.activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -3 and -1 record the stream's url. Other codes are ignored.
        if (code == -3 || code == -1 ) {
            this.activity.lastBadHtml = url;
        }
    }
}
