/*
 * Lists the ways a track can be played; PodcastPreferences.getPlayerType picks from these values.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * How the screens have their tracks played; only the streaming player exists.
 */
public enum PlayerType {
    STREAM
}
