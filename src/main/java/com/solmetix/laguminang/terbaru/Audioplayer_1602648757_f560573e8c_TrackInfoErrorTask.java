/*
 * Runnable for a failed track-info lookup that closes dialog 3 and then shows a long toast. Unlike
 * the handler, it leaves trackInfoTask and pendingTrackInfoItem as they are.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audioplayer_1602648757_f560573e8c_TrackInfoErrorTask implements Runnable {

	final Audio596567 audioplayer;

	Audioplayer_1602648757_f560573e8c_TrackInfoErrorTask(Audio596567 audioplayer_1) {
		audioplayer = audioplayer_1;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
