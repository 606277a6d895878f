/*
 * Runs on the Audio596034 activity's UI thread. It removes dialog 3, clears metadataTask and
 * pendingItem, and fills the dialog fields from val$a's title and description, leaving the rest
 * blank. showingTrackInfo is set before showDialog(2) opens the dialog.
 */
package com.solmetix.laguminang.terbaru;

final class Audioplayer_1602647351_9223cfe926_ShowTrackInfoTask implements Runnable {

    Audioplayer_1602647351_9223cfe926_ShowTrackInfoTask(Audio596034 activity, AudioItem item) {
        owner = activity;
        val$a = item;
    }

    @Override
    public final void run() {
        // This is the same path as a null track-info result, except that showTrackDetails runs
        // before the fields are set.
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = val$a.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$a.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio596034 owner;
    final AudioItem val$a;
}
