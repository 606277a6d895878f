/*
 * Runnable run when a track-info lookup fails. The dialog is removed before the toast appears, and
 * the owner's trackInfoTask and pendingTrackInfoItem are left unchanged.
 */
package com.solmetix.laguminang.terbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a long toast.
 */
final class Audioplayer_1602655173_067cdb7a39_TrackInfoErrorTask
implements
    Runnable
{
  final Audio596567 owner;

  Audioplayer_1602655173_067cdb7a39_TrackInfoErrorTask(Audio596567 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
