/*
 * Tests AudioService the way screens use it. setUp binds with the START action and a player type,
 * and tests then send play, pause, stop, next and previous as start intents, each followed by
 * AppHost.pump. A recorder keeps every state, position, text, track and error broadcast in order,
 * and received pulls one extra out of them. Media durations are AppHost.TRACK_MILLIS, so advancing
 * past that ends a track.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioService driven as the screens drive it: bound with START, then start intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private static final String PKG = "com.pelvitix.henriqueejulianooffline.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  private AudioService service;
  private Playlist playlist;

  @Before
  public void bindService() {
    AppHost.start();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(PKG + "broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class)
        .putExtra(PKG + "extra.PLAYER_TYPE", 0);
    app.bindService(bind, new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {}
    }, Context.BIND_AUTO_CREATE);
    // Only after pump has the connection been handed over and service set.
    AppHost.pump();
    // Audio469708's list: two asset tracks, a remote file and a live stream
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
    b.name = "Audio469708/playlist_1";
    b.ownerClassName = PKG + "Audio469708";
    // Reads track files, titles, descriptions and types from four resource arrays.
    playlist = b.fromResources(app, R.array.Audio469708_track_files, R.array.Audio469708_track_titles,
        R.array.Audio469708_track_descriptions, R.array.Audio469708_track_types).build();
  }

  @After
  public void unregister() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
  }

  private void send(String action, int index) {
    // Targeting service.getClass() reaches the bound instance; a negative index leaves out the
    // index extra.
    Intent intent = new Intent(action, null, app, service.getClass());
    if (index >= 0) {
      intent.putExtra(PKG + "extra.TRACK_INDEX", index);
    }
    app.startService(intent);
    AppHost.pump();
  }

  private void playTrack(int index) {
    service.setPlaylist(playlist);
    // Each play starts from position 0 with autoplay off, whatever earlier steps set.
    service.startPosition = 0;
    service.setAutoPlay(false);
    send(service.getPlayAction(), index);
  }

  private List<String> received(String action, String extra) {
    List<String> values = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if ((PKG + "broadcast." + action).equals(intent.getAction())) {
        // With no extra name an empty string is recorded, so only the count matters; values are
        // turned into text, so a seek compares as "4000".
        values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(PKG + "extra." + extra)));
      }
    }
    return values;
  }

  @Test
  public void playsAnAssetTrackWithBroadcastsAndNotification() {
    playTrack(0);

    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertTrue(service.isPrepared());
    assertFalse(service.isStreaming());
    assertEquals("track1.mp3", service.getCurrentItem().uri);
    assertEquals("Placeholder track 1", service.getNowPlayingText());
    // Equals TRACK_MILLIS because AppHost.start gives every source that duration.
    assertEquals(AppHost.TRACK_MILLIS, service.getDuration());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    // Exactly two state broadcasts, in this order.
    assertEquals(Arrays.asList("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
    assertEquals(Arrays.asList("Placeholder track 1"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    assertEquals(1, received("TRACK_CHANGED", null).size());
    assertTrue(received("ERROR", "ERROR_MESSAGE").isEmpty());

    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The content intent must open Audio469708 with fromNotification set.
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(PKG + "Audio469708", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseResumeSeekStopNextPrevious() {
    playTrack(1);
    send(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    send(service.getPlayAction(), 1);
    assertTrue(service.isPlaying());
    service.seekTo(4000);
    AppHost.pump();
    // Exactly one POSITION_CHANGED, carrying the seek target.
    assertEquals(Arrays.asList("4000"), received("POSITION_CHANGED", "SEEK_POSITION"));
    assertEquals(4000, service.getCurrentPosition());

    send(service.getStopAction(), -1);
    assertTrue(service.isStopped());
    assertFalse(service.isPrepared());
    // After stop the duration reads -1 and no foreground notification remains.
    assertEquals(-1, service.getDuration());
    assertNull(shadowOf(service).getLastForegroundNotification());

    // From index 1, next moves to index 2, the remote file; with no cached copy it is streamed.
    send(service.getNextAction(), -1);
    assertEquals(2, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());
    assertTrue(service.isStreaming());
    // Previous goes back to index 1, the second asset track.
    send(service.getPreviousAction(), -1);
    assertEquals("track2.mp3", service.getCurrentItem().uri);
    assertTrue(service.isPlaying());
  }

  @Test
  public void playsADownloadedRemoteFileFromTheCache() {
    String uri = playlist.getItemSource(2);
    // Marking the remote track as downloaded under audio_cache.dat gives the service a local file
    // to play.
    AudioCacheMap cache = new AudioCacheMap(8, null);
    cache.setFilePath(uri, cache.newFilePath(uri));
    cache.setDownloaded(uri, true);
    AudioCacheService.registerCache("audio_cache.dat", cache);
    try {
      playTrack(2);
    } finally {
      // Cleared in finally so the map does not reach other tests even if playTrack throws.
      AudioCacheService.registerCache("audio_cache.dat", null);
    }
    assertTrue(service.isPlaying());
    // Not streaming shows the cached file was played.
    assertFalse(service.isStreaming());
  }

  @Test
  public void endOfTrackFollowsTheRepeatMode() {
    int last = playlist.size() - 1;
    service.setRepeatMode(Playlist.RepeatMode.OFF);
    playTrack(last);
    // Advancing 100 ms past TRACK_MILLIS lets the track end; with repeat OFF at the last index,
    // playback stops.
    AppHost.advance(AppHost.TRACK_MILLIS + 100);
    assertTrue(service.isStopped());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    playTrack(last);
    AppHost.advance(AppHost.TRACK_MILLIS + 100);
    // ALL_TRACKS wraps from the last index to 0, and the next ending moves to 1.
    assertTrue(service.isPlaying());
    assertEquals(0, playlist.getCurrentIndex());
    AppHost.advance(AppHost.TRACK_MILLIS + 100);
    assertEquals(1, playlist.getCurrentIndex());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    // ONE_TRACK replays index 1, and the mode set on the service is also kept on the playlist.
    AppHost.advance(AppHost.TRACK_MILLIS + 100);
    assertTrue(service.isPlaying());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
  }

  @Test
  public void playOfAnUnheldPlaylistLoadsItThroughItsManager() throws Exception {
    // Saved so the manager's load intent has a file to read.
    new Playlist.PlaylistFile(playlist).save(app, "Audio469708_playlist.json");
    // the autoplay intent of download-and-play (Audio469708's group 11), as the cache sends it
    Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
        .putExtra(PKG + "extra.TRACK_INDEX", 1)
        .putExtra(PKG + "extra.PLAYER_TYPE", 0)
        .putExtra(PKG + "extra.PLAYLIST_ID", playlist.id)
        .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio469708_PlaylistManager.getActionPrefix())
        .putExtra(PKG + "extra.TITLE", "Placeholder track 2")
        .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
            Audio469708_PlaylistManager.createLoadIntent(app, "Audio469708_playlist.json"), 0));
    // The service holds no playlist yet, so it is expected to use PLAYLIST_LOAD_INTENT and then
    // play index 1; pump runs both steps.
    PendingIntent.getService(app, 2, play, 0).send();
    AppHost.pump();

    // The loaded playlist is a new object read from the file, so it is compared with
    // isIdenticalTo.
    assertTrue(service.getPlaylist().isIdenticalTo(playlist));
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertEquals("track2.mp3", service.getCurrentItem().uri);
    assertTrue(service.isPlaying());
  }
}
