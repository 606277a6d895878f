/*
 * Runnable that reports a failed track lookup on Audio596022; the lookup handler posts it with
 * runOnUiThread.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast; no info dialog follows.
 */
final class Audio596022_TrackInfoErrorTask implements Runnable {
    final Audio596022 audio;

    Audio596022_TrackInfoErrorTask(Audio596022 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // infoTask and pendingInfoItem are left as they were, unlike in the two info paths.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
