package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926$16 implements TrackLookup.TrackLookupListener {

    Audioplayer_1602647351_9223cfe926$16(Audioplayer_1602647351_9223cfe926 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in pendingMessage; any other code is
        // dropped.
        if (errorCode == - 3 || errorCode == - 1) {
            this$0.pendingMessage = message;
        }
    }

    @Override
    public final void onTrackFound(TrackLookupResult result) {
        Audioplayer_1602647351_9223cfe926.loadTrack(this$0, val$a, result);
    }

    final Audioplayer_1602647351_9223cfe926 this$0;
    final AudioItem val$a;
}
