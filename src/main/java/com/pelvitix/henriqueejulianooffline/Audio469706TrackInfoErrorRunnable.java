/*
 * The owner serves as the Context for the toast. removeDialog drops dialog 3 together with its
 * saved state, so the next showDialog(3) builds it afresh.
 */
package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio469706TrackInfoErrorRunnable implements Runnable
{
  final Audio469706 owner;

  Audio469706TrackInfoErrorRunnable(Audio469706 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
