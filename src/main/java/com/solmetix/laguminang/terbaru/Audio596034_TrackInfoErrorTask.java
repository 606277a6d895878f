package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audio596034_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio596034_TrackInfoErrorTask(Audio596034 audio596034)
    {
        this$0 = audio596034;
    }

    final Audio596034 this$0;
}
