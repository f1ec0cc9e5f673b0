package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; length 1 is Toast.LENGTH_LONG.
 */
final class Audio469708$19 implements Runnable
{
  final Audio469708 this$0;

  Audio469708$19(Audio469708 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.err_getting_track_info, 1).show();
  }
}
