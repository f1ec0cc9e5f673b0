/*
 * Static lookups only; the private constructor prevents instances, and the player type does not
 * depend on stored settings.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.Context;

/**
 * Playback preferences the screens read in onStart.
 */
public class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens use: always the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
