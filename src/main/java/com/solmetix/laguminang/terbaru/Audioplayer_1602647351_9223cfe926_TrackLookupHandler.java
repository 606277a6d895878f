package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926_TrackLookupHandler implements Callbacks.TrackLookupListener {

    Audioplayer_1602647351_9223cfe926_TrackLookupHandler(Audio596034 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; any other code is
        // dropped.
        if (errorCode == - 3 || errorCode == - 1) {
            this$0.lastBadHtml = message;
        }
    }

    @Override
    public final void onTrackFound(TrackInfo2 result) {
        this$0.showTrackInfo(val$a, result);
    }

    final Audio596034 this$0;
    final AudioItem val$a;
}
