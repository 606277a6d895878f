package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926$17 implements TrackInfoListener {

    Audioplayer_1602647351_9223cfe926$17(Audioplayer_1602647351_9223cfe926 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after all
        // fields are set and the display is updated.
        this$0.removeDialog(3);
        Audioplayer_1602647351_9223cfe926.resetTrackInfo(this$0);
        this$0.trackTitle = val$a.title;
        // A null result still shows the dialog, with artist, album and genre blanked rather than
        // left over from the previous track.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackUrl = val$a.url;
        Audioplayer_1602647351_9223cfe926.updateTrackDisplay(this$0);
        this$0.pendingShow = true;
        Audioplayer_1602647351_9223cfe926.showTrackDetails(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1602647351_9223cfe926 this$0;
    final AudioItem val$a;
}
