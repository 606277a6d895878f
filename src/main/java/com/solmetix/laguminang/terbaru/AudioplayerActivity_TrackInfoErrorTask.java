/*
 * Handles a failed track-info lookup on an Audio596556 activity by removing dialog 3 and showing a
 * long toast. It leaves trackInfoTask and pendingTrackItem as they are.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorTask implements Runnable
{
    final Audio596556 activity;

    AudioplayerActivity_TrackInfoErrorTask(final Audio596556 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
