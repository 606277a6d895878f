/*
 * Runnable posted by Audio596034_TrackLookupHandler.onError to report a failed lookup on the UI
 * thread; it leaves metadataTask and pendingItem untouched.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audio596034_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio596034_TrackInfoErrorTask(Audio596034 audio596034)
    {
        owner = audio596034;
    }

    final Audio596034 owner;
}
