package com.pelvitix.henriqueejulianooffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an APK asset in the background, closes the descriptor and calls the listener
 * once (null when the file could not be read).
 */
class AssetTrackInfoTask extends BlinkController<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoListener listener;

  AssetTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... files) {
    AssetFileDescriptor afd = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return TrackInfo.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
        afd.close();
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
