package com.pelvitix.henriqueejulianooffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
