/*
 * Closes the dialog under Audio469711.DIALOG_PROGRESS_ID, so it is rebuilt on its next show, and
 * reports unable_to_get_track_info in a long toast.
 */
package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class Audio469711TrackInfoErrorRunnable implements Runnable {
    final Audio469711 outer;

    Audio469711TrackInfoErrorRunnable(Audio469711 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio469711.DIALOG_PROGRESS_ID);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
