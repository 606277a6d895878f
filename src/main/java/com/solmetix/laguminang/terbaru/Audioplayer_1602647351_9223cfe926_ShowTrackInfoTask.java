package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926_ShowTrackInfoTask implements Runnable {

    Audioplayer_1602647351_9223cfe926_ShowTrackInfoTask(Audio596034 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        // This is the same path as a null track-info result, except that showTrackDetails runs
        // before the fields are set.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio596034 this$0;
    final AudioItem val$a;
}
