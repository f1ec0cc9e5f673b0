/*
 * Holds the title, artist, album and year tags read from a MediaMetadataRetriever.
 */
package com.pelvitix.henriqueejulianooffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file; a tag that is absent is an empty string.
 */
class TrackInfo {
  String title, artist, album, year;

  /** Reads the tags of the retriever's data source. */
  static TrackInfo read(MediaMetadataRetriever retriever) {
    TrackInfo info = new TrackInfo();
    info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    return info;
  }

  /**
   * extractMetadata gives null for a key the source lacks; mapping it to "" means no field is null
   * once read returns.
   */
  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return value != null ? value : "";
  }
}
