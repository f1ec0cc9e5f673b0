package com.pelvitix.henriqueejulianooffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file or of an http(s) URL in the background and calls the listener
 * once (null when the source could not be read).
 */
class TrackInfoFetchTask extends BlinkController<String, TrackInfo> {
  private final TrackInfoListener listener;

  TrackInfoFetchTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    String uri = uris[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // setDataSource(String) takes file paths only; URLs need the form with headers.
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        retriever.setDataSource(uri, new HashMap<String, String>());
      } else {
        retriever.setDataSource(uri);
      }
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        // Nothing more to free
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
