/*
 * Callback through which a tags task delivers its single result.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Receives the tags a track-info task found, on the main thread; null when none could be read.
 */
interface TrackInfoListener {
  void onTrackInfo(TrackInfo info);
}
