/*
 * Removes dialog 3 on Audio469709, so a later showDialog(3) rebuilds it, and reports
 * unable_to_get_track_info in a long toast.
 */
package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class Audio469709TrackInfoErrorRunnable implements Runnable {
    final Audio469709 outer;

    Audio469709TrackInfoErrorRunnable(final Audio469709 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
