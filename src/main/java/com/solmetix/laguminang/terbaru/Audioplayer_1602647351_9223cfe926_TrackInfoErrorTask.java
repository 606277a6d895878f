/*
 * Handles a failed track-info lookup on an Audio596034 activity by removing dialog 3 and showing a
 * long toast. It does not clear metadataTask or pendingItem.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audioplayer_1602647351_9223cfe926_TrackInfoErrorTask implements Runnable {

    Audioplayer_1602647351_9223cfe926_TrackInfoErrorTask(Audio596034 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open behind the failure toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio596034 owner;
}
