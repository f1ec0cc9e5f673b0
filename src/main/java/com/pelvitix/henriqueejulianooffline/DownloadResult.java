/*
 * Holds the numbers Downloader parses into the fields one by one; only the song title is fixed
 * when the object is made.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Status of a Shoutcast server as its 7.html page gives it.
 */
class DownloadResult {
  /**
   * One shared instance with an empty title. A real result with an empty title is a different
   * object, so a reference comparison tells them apart.
   */
  private static final DownloadResult EMPTY = new DownloadResult("");

  int serverStatus;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  private final String songTitle;

  DownloadResult(String songTitle) {
    this.songTitle = songTitle;
  }

  /** The one "no data" result; callers compare it by reference. */
  static DownloadResult empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }
}
