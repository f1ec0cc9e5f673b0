/*
 * Runs once for each screen in Screens.parameters(). Each test launches the screen and picks the
 * first row whose item is cacheable, then drives that row's context menu through ScreenRows. It
 * checks the outcome in four places: the AudioCacheService's item state, the cached file on disk,
 * the posted notifications and the AudioService's playback. The service instances are looked up
 * again on every use because two tests close and relaunch the screen partway through.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache from a row's context menu: download, play the copy, cancel, delete, restart. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreenTest {
  /**
   * Menu item ids that ScreenRows.contextMenu and ScreenRows.pick select on the row; they have to
   * match the ids the screens' context menus use.
   */
  private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, RESTART = 18, DELETE = 19;

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Screens.parameters();
  }

  private final Class<? extends Activity> screen;
  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications =
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  /**
   * Adapter position of the first row whose item passes AudioItem::isCacheable; url is that item's
   * uri, the key every cache call below takes.
   */
  private int remote;
  private String url;

  public CacheScreenTest(String name, Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void launch() {
    // the cache registry is static: a new process starts without the last test's maps
    AudioCacheService.registerCache("audio_cache.dat", null);
    controller = AppHost.launch(screen);
    activity = controller.get();
    remote = ScreenRows.position(activity, AudioItem::isCacheable);
    url = ScreenRows.item(activity, remote).uri;
  }

  private AudioCacheService cache() {
    return AppHost.service(AudioCacheService.class);
  }

  private AudioService player() {
    return AppHost.service(AudioService.class);
  }

  private File cachedFile() {
    // The cache service maps the url to a path, so this file is the final copy; getPartialPath
    // gives the in-progress one.
    return new File(cache().getFilePath(url));
  }

  @Test
  public void downloadShowsProgressSavesTheIndexAndThenPlaysTheCopy() {
    // what the notification shows each time the downloader reports progress
    List<Notification> shown = new ArrayList<>();
    // By the end the notification is already gone (the 0-count check below), so the receiver
    // copies what is posted at each progress report while the download runs.
    IntentFilter progress = new IntentFilter("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        shown.addAll(shadowOf(notifications).getAllNotifications());
      }
    }, progress);

    ScreenRows.contextMenu(activity, remote, DOWNLOAD);
    // Expected byte count is the stub file's length; the last progress report must have both max
    // and progress equal to it, i.e. 100%.
    long size = new File("stubs/test/media/remote.mp3").length();
    assertEquals(size, cachedFile().length());
    assertEquals(new File(cache().getCacheDirPath()), cachedFile().getParentFile());
    assertTrue(cache().isDownloaded(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
    assertFalse(shown.isEmpty());
    Notification last = shown.get(shown.size() - 1);
    assertEquals(size, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(size, last.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(0, shadowOf(notifications).size());
    assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

    // Clicking the row after the download must play the local copy, which is why isStreaming is
    // expected false.
    ScreenRows.row(activity, remote).performClick();
    AppHost.pump();
    assertTrue(player().isPlaying());
    assertFalse(player().isStreaming());
  }

  @Test
  public void downloadAndPlayPlaysTheCopyOnceDone() {
    // One menu action both downloads and starts playback, and the item playing is the same row's
    // title.
    ScreenRows.contextMenu(activity, remote, DOWNLOAD_AND_PLAY);
    assertTrue(cache().isDownloaded(url));
    assertTrue(player().isPlaying());
    assertEquals(ScreenRows.item(activity, remote).title, player().getCurrentItem().title);
    assertFalse(player().isStreaming());
  }

  @Test
  public void cancelStopsTheDownloadAndRemovesThePartialFile() {
    // the downloader is kept (bound) with its worker held, so the cancel finds the download waiting
    ServiceConnection keep = new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder binder) {}
      @Override public void onServiceDisconnected(ComponentName name) {}
    };
    app.bindService(new Intent(app, FileDownloader.class), keep, Context.BIND_AUTO_CREATE);
    // The worker looper is private to FileDownloader and read by reflection; pausing it holds both
    // the DOWNLOAD and the CANCEL in its queue until unPause.
    Looper worker = ReflectionHelpers.getField(AppHost.service(FileDownloader.class), "mServiceLooper");
    shadowOf(worker).pause();
    View row = ScreenRows.row(activity, remote);
    ScreenRows.pick(activity, row, DOWNLOAD);
    ScreenRows.pick(activity, row, CANCEL);
    AppHost.handOver();
    shadowOf(worker).unPause();
    // Unbinding after unPause lets the downloader stop once its queue is drained; the expected end
    // is CANCELLED, with no final file, no partial file and no notification left.
    app.unbindService(keep);
    AppHost.pump();
    assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
    assertFalse(cache().isDownloaded(url));
    assertFalse(cachedFile().exists());
    assertFalse(new File(cache().getPartialPath(url)).exists());
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void deleteRemovesTheFileAndTheMark() {
    ScreenRows.contextMenu(activity, remote, DOWNLOAD);
    File file = cachedFile();
    assertTrue(file.exists());
    ScreenRows.contextMenu(activity, remote, DELETE);
    assertFalse(file.exists());
    assertFalse(cache().isDownloaded(url));
  }

  @Test
  public void restartRewindsTheTrackAndResetsItsStoredPosition() {
    ScreenRows.row(activity, remote).performClick();
    // The clock moves 3000 ms into playback and the stored position is set to match, so RESTART
    // has to reset both: the stored progress to 0 and the player to under a second.
    AppHost.advance(3000);
    cache().setProgress(url, 3000);
    ScreenRows.contextMenu(activity, remote, RESTART);
    assertEquals(0, cache().getItem(url).progress);
    assertTrue(player().getCurrentPosition() < 1000);
  }

  @Test
  public void downloadRunningWhenTheScreenClosesEndsInTheIndex() throws Exception {
    // pick only selects the item, so the download may still be running when the screen is
    // destroyed; the index is then read straight from the file through AudioCacheLoader, not from
    // the service.
    ScreenRows.pick(activity, ScreenRows.row(activity, remote), DOWNLOAD);
    controller.pause().stop().destroy();
    AppHost.pump();
    assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isDownloaded(url));

    // A fresh launch must report the item downloaded and play it from disk rather than stream it.
    controller = AppHost.launch(screen);
    activity = controller.get();
    assertTrue(cache().isDownloaded(url));
    ScreenRows.row(activity, remote).performClick();
    AppHost.pump();
    assertTrue(player().isPlaying());
    assertFalse(player().isStreaming());
  }

  @Test
  public void markOfAFileDeletedWhileTheAppWasClosedIsClearedOnTheNextStart() {
    ScreenRows.contextMenu(activity, remote, DOWNLOAD);
    File file = cachedFile();
    controller.pause().stop().destroy();
    AppHost.pump();
    // The file is deleted after endProcess, so the next launch starts from the saved index alone.
    AppHost.endProcess();
    assertTrue(file.delete());

    launch();
    // The entry stays in the index but loses its downloaded mark, so the click falls back to
    // streaming.
    assertTrue(cache().containsItem(url));
    assertFalse(cache().isDownloaded(url));
    ScreenRows.row(activity, remote).performClick();
    AppHost.pump();
    assertTrue(player().isStreaming());
  }
}
