/*
 * Does the same teardown as the other error runnables, but its long toast uses the
 * err_getting_track_info text. removeDialog(3) lets the next showDialog(3) rebuild the dialog.
 */
package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio469708TrackInfoErrorRunnable implements Runnable
{
  final Audio469708 owner;

  Audio469708TrackInfoErrorRunnable(Audio469708 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.err_getting_track_info, Toast.LENGTH_LONG).show();
  }
}
