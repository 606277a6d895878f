/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string
 * resource.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio596549 owner;

    TrackInfoErrorTask(Audio596549 owner) {

        super();
        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
