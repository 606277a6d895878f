/*
 * Runnable that Audio596556_TrackLookupHandler.onError posts to the UI thread. It dismisses dialog
 * 3 and shows a failure toast, leaving trackInfoTask and pendingTrackItem alone.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audio596556_TrackInfoErrorTask implements Runnable {
    final Audio596556 owner;

    Audio596556_TrackInfoErrorTask(Audio596556 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, the longer display time.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
