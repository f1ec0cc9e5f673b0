/*
 * Feeds an asset to MediaMetadataRetriever for TrackTagsTask. The descriptor's start offset and
 * length pick out the asset's bytes inside the package file, so the retriever reads only that
 * track.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an APK asset in the background, closes the descriptor and calls the listener
 * once (null when the file could not be read).
 */
class AssetTrackInfoTask extends TrackTagsTask<AssetFileDescriptor> {

  AssetTrackInfoTask(TrackInfoListener listener) {
    super(listener);
  }

  // The retriever does not need the descriptor once setDataSource has returned.
  @Override
  void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    } finally {
      // The descriptor is closed even when setDataSource throws, and that exception still reaches
      // the caller.
      try {
        afd.close();
      } catch (IOException e) {
        // Nothing more to free
      }
    }
  }
}
