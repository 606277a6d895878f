package com.solmetix.laguminang.terbaru;

final class AudioplayerActivity$16 implements Callbacks.TrackLookupListener {
    final AudioplayerActivity activity;

    final AudioItem item;

    AudioplayerActivity$16(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 track) {
        AudioplayerActivity.access$3300(this.activity, this.item, track);
    }

    @Override
    public final void onTrackError(final String itemkey, final int errorcode) {
        // Only error codes -3 and -1 record the failed key. Other codes are ignored.
        if (errorcode == -3 || errorcode == -1 ) {
            this.activity.failedItemKey = itemkey;
        }
    }
}
