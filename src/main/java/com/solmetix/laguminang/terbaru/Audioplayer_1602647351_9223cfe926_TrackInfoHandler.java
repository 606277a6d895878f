package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926_TrackInfoHandler implements TrackInfoListener {

    Audioplayer_1602647351_9223cfe926_TrackInfoHandler(Audio596034 activity, AudioItem item) {
        this$0 = activity;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before any field changes, and dialog 2 is shown only after all
        // fields are set and the display is updated.
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // left over from the previous track.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    final Audio596034 this$0;
    final AudioItem val$a;
}
