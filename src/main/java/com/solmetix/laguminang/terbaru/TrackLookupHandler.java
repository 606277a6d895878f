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
    public final void onTrackFound(TrackInfo2 track) {

        owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String message, int errCode) {

        // Only error codes -3 and -1 record the message in lastBadUrl; other codes are ignored.
        if (errCode == -3 || errCode == -1) {
            owner.lastBadUrl = message;
        }
    }
}
