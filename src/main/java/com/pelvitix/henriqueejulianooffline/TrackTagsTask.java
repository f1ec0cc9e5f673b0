/*
 * Runs tag reading as an AsyncTask. Subclasses supply setDataSource for their source type.
 * doInBackground reads the tags with a fresh retriever on a worker thread and releases it on every
 * path. onPostExecute passes the result, possibly null, to the listener on the main thread.
 */
package com.pelvitix.henriqueejulianooffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of AssetTrackInfoTask and TrackInfoFetchTask: reads the tags of a source in the background
 * and calls the listener once (null when the source could not be read).
 */
abstract class TrackTagsTask<P> extends AsyncTask<P, Void, TrackInfo> {
  private final TrackInfoListener listener;

  TrackTagsTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  /** Gives the retriever its data source; a RuntimeException means the source cannot be read. */
  abstract void setDataSource(MediaMetadataRetriever retriever, P source);

  @Override
  protected TrackInfo doInBackground(P... sources) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first source is used; further execute arguments are ignored. A RuntimeException
      // here or while reading tags ends in a null result.
      setDataSource(retriever, sources[0]);
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        // Runs whether reading succeeded or failed; the declared IOException has to be caught
        // here.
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
