/*
 * Specialises TrackTagsTask for a string source, choosing how the retriever opens it by its
 * scheme; the base class runs the work in the background and reports the result.
 */
package com.pelvitix.henriqueejulianooffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of an http(s) URL in the background and calls the listener
 * once (null when the source could not be read).
 */
class TrackInfoFetchTask extends TrackTagsTask<String> {

  TrackInfoFetchTask(TrackInfoListener listener) {
    super(listener);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, String uri) {
    // setDataSource(String) takes file paths only; URLs need the form with headers.
    if (uri.startsWith("http://") || uri.startsWith("https://")) {
      // An empty header map is passed, so no extra request headers are sent.
      retriever.setDataSource(uri, new HashMap<String, String>());
    } else {
      retriever.setDataSource(uri);
    }
  }
}
