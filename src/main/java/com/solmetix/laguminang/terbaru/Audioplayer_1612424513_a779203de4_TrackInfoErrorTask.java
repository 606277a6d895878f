/*
 * Runnable for a failed lookup on an Audio596556 owner that closes dialog 3 and shows a long
 * unable_to_get_track_info toast. The owner's pending task fields stay as they are.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audioplayer_1612424513_a779203de4_TrackInfoErrorTask
	implements Runnable
{

	Audioplayer_1612424513_a779203de4_TrackInfoErrorTask(Audio596556 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio596556 owner;
}
