/*
 * Work runs on the IntentService worker thread, one request at a time. onHandleIntent reads the
 * extras, copy() opens the track through open() and streams it with write() into shared storage,
 * and the resulting MediaStore entry becomes the default sound. The outcome is always announced by
 * a local broadcast, so callers wait for it rather than for a return value. On Android 10 and
 * later the file is created through MediaStore; before that it is written to the public folder by
 * path and then registered.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track (AUDIO_ITEM) the default ringtone, notification sound or alarm sound
 * (RINGTONE_TYPE, a RingtoneManager type): copies it into the public Ringtones, Notifications or
 * Alarms folder, registers the copy in MediaStore with its title and type flag and sets it as the
 * default. Then broadcasts RINGTONE_SET, or ERROR when a step failed. The track is an asset of
 * AUDIO_FOLDER, or a remote file, read from the audio cache when that holds a downloaded copy and
 * else from its URL.
 */
public class SetRingtoneService extends IntentService {
  private static final String PREFIX = "com.pelvitix.henriqueejulianooffline.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
    String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
    // Without RINGTONE_TYPE, the track becomes the ringtone.
    int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

    // ERROR stays the result unless a MediaStore entry exists and setting it as the default does
    // not throw.
    String result = PREFIX + "ERROR";
    try {
      Uri uri = copy(item, folder, type);
      if (uri != null) {
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        result = PREFIX + "RINGTONE_SET";
      }
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }

    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /**
   * Copies the track into the public folder of the sound type and registers the copy in
   * MediaStore; returns its MediaStore entry.
   */
  private Uri copy(AudioItem item, String folder, int type) throws IOException {
    String directory;
    // Unknown types go to the Ringtones folder, like TYPE_RINGTONE.
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        directory = Environment.DIRECTORY_NOTIFICATIONS;
        break;
      case RingtoneManager.TYPE_ALARM:
        directory = Environment.DIRECTORY_ALARMS;
        break;
      default:
        directory = Environment.DIRECTORY_RINGTONES;
        break;
    }
    // The copy keeps the track's last path segment; for example, a uri ending in /songs/a.mp3 is
    // saved as a.mp3.
    String name = Uri.parse(item.uri).getLastPathSegment();
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // For the ringtone, notification and alarm types exactly one of these three flags is true, so
    // the entry is listed as that kind of sound only.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    ContentResolver resolver = getContentResolver();

    // Opened before the version branch, so the finally below closes it on both paths and on
    // failure.
    InputStream in = open(item, folder);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: MediaStore creates the file in the folder, the app writes it
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // A null insert result skips writing and leads the caller to broadcast ERROR.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) {
          write(in, resolver.openOutputStream(uri));
        }
        return uri;
      }
      File dir = Environment.getExternalStoragePublicDirectory(directory);
      // An existing file of the same name is overwritten by the FileOutputStream.
      dir.mkdirs();
      File file = new File(dir, name);
      write(in, new FileOutputStream(file));
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      // The content table, internal or external, is chosen from the file path.
      Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
      // A copy set before has an entry already (paths are unique): replace it
      resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
      return resolver.insert(table, values);
    } finally {
      in.close();
    }
  }

  private InputStream open(AudioItem item, String folder) throws IOException {
    if (item.isAsset()) {
      // A null or empty folder means the asset sits at the root of assets.
      return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
    }
    // A downloaded copy is used first, so no network is needed once the track is cached.
    String cachedPath = AudioService.getCachedFilePath(item.uri);
    if (cachedPath != null) {
      return new FileInputStream(cachedPath);
    }
    return new URL(item.uri).openStream();
  }

  /**
   * Closes out but not in; copy() closes the input itself.
   */
  private static void write(InputStream in, OutputStream out) throws IOException {
    try {
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    } finally {
      out.close();
    }
  }
}
