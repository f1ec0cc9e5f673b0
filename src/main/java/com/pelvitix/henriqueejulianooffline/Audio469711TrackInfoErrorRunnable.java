package com.pelvitix.henriqueejulianooffline;

import android.widget.Toast;

final class Audio469711TrackInfoErrorRunnable implements Runnable {
    final Audio469711 outer;

    Audio469711TrackInfoErrorRunnable(Audio469711 audio469711) {
        outer = audio469711;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
