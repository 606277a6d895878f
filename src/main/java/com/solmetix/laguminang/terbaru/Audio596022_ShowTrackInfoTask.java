/*
 * Runnable that clears Audio596022's pending-lookup fields, fills its info fields from the item
 * alone and opens dialog 2.
 */
package com.solmetix.laguminang.terbaru;

/**
 * Shows dialog 2 with only the item's title and description; all other fields are blanked.
 */
final class Audio596022_ShowTrackInfoTask implements Runnable {
    final Audio596022 audio;
    final AudioItem item;

    Audio596022_ShowTrackInfoTask(Audio596022 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it is not left on screen alongside dialog 2.
        audio.removeDialog(3);
        // Both are cleared, so afterwards the activity holds no lookup task or pending item.
        audio.infoTask = null;
        audio.pendingInfoItem = null;

        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The flag and every field are set before showDialog(2), so they are in place when the
        // dialog is shown.
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
