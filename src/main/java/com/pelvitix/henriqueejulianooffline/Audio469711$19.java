package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class Audio469711$19 implements Runnable {
    final Audio469711 outer;

    Audio469711$19(Audio469711 audio469711) {
        outer = audio469711;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
