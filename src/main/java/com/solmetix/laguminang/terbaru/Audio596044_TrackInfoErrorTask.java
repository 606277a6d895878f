/*
 * Runnable posted by Audio596044_TrackLookupHandler.onError to report a failed lookup on the UI
 * thread; metadataTask and pendingInfoItem are left untouched.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audio596044_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio596044_TrackInfoErrorTask(Audio596044 audio596044)
    {
        owner = audio596044;
    }

    final Audio596044 owner;
}
