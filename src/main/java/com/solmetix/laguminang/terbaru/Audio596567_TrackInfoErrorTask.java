/*
 * Runnable posted by Audio596567_TrackLookupHandler.onError to show a long failure toast on the UI
 * thread; trackInfoTask and pendingTrackInfoItem are left as they were.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

final class Audio596567_TrackInfoErrorTask
    implements Runnable
{

    final Audio596567 audio;

    Audio596567_TrackInfoErrorTask(Audio596567 inAudio)
    {
        super();
        audio = inAudio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dismisses dialog 3 first; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
