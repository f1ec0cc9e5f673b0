/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.pelvitix.henriqueejulianooffline;

import java.util.Locale;

/**
 * Playback times as shown in the player controls.
 */
final class TimeFormat {

  /** Milliseconds as "m:ss", e.g. 0 gives "0:00" and 754000 gives "12:34". */
  static String format(int ms) {
    int seconds = ms / 1000;
    // Minutes are not wrapped at 59, so 3723000 gives "62:03".
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
