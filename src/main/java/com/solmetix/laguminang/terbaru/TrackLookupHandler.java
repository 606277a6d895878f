package com.solmetix.laguminang.terbaru;

/**
 * Forwards a lookup result to the owner for the item it was created with.
 */
final class TrackLookupHandler implements Callbacks.TrackLookupListener {

    final Audio596549 owner;
    final AudioItem item;

    TrackLookupHandler(Audio596549 owner, AudioItem item) {

        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackFound(StreamStatus track) {

        owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int code) {

        // Only error codes -3 and -1 record the url in lastBadUrl; other codes are ignored.
        if (code == -3 || code == -1) {
            owner.lastBadUrl = url;
        }
    }
}
