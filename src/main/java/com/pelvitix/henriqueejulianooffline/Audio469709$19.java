package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class Audio469709$19 implements Runnable {
    final Audio469709 outer;

    Audio469709$19(final Audio469709 audio469709) {
        this.outer = audio469709;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
