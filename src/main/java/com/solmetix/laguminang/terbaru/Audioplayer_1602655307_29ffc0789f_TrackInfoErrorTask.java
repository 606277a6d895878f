package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be obtained.
 */
final class Audioplayer_1602655307_29ffc0789f_TrackInfoErrorTask implements Runnable {
	final Audio596549 owner;

	Audioplayer_1602655307_29ffc0789f_TrackInfoErrorTask(final Audio596549 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as on the success paths.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
