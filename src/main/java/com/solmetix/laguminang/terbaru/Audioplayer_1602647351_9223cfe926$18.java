package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926$18 implements Runnable {

    Audioplayer_1602647351_9223cfe926$18(Audioplayer_1602647351_9223cfe926 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        // This is the same path as a null track-info result, except that showTrackDetails runs
        // before the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1602647351_9223cfe926.resetTrackInfo(this$0);
        Audioplayer_1602647351_9223cfe926.showTrackDetails(this$0);
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        Audioplayer_1602647351_9223cfe926.updateTrackDisplay(this$0);
        this$0.pendingShow = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1602647351_9223cfe926 this$0;
    final AudioItem val$a;
}
