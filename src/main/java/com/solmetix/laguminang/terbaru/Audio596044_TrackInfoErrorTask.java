package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audio596044_TrackInfoErrorTask
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio596044_TrackInfoErrorTask(Audio596044 audio596044)
    {
        this$0 = audio596044;
    }

    final Audio596044 this$0;
}
