/*
 * Tests AudioCacheService through a bound connection: cache-index load and save across service
 * instances, downloads from StubMediaServer, failed downloads and cancelling. A
 * LocalBroadcastManager receiver records every loader, saver and downloader broadcast in seen as a
 * short name. Each test asserts on that list after AppHost.pump has run the background work.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String PKG = "com.pelvitix.henriqueejulianooffline.";
  private final Context app = RuntimeEnvironment.getApplication();
  /** Broadcasts seen, as "<sender>.<what>" (e.g. "AudioCacheLoader.FILE_NOT_FOUND"). */
  private final List<String> seen = new ArrayList<>();
  private AudioCacheService service;

  private final ServiceConnection connection = new ServiceConnection() {
    @SuppressWarnings("unchecked")
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // service stays null until pump hands the connection over.
      service = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
  };

  @Before
  public void setUp() {
    AppHost.start();
    IntentFilter filter = new IntentFilter();
    // Registers every sender and event pair, 3 × 8 = 24 actions, so any of them is recorded
    // whether or not that sender uses it.
    for (String sender : new String[] {"AudioCacheLoader", "AudioCacheSaver", "FileDownloader"}) {
      for (String what : new String[] {"LOADED", "FILE_NOT_FOUND", "SAVED", "DOWNLOADING", "PROGRESS",
          "DOWNLOADED", "CANCELLED", "ERROR"}) {
        filter.addAction(PKG + sender + ".broadcast." + what);
      }
    }
    // A filter must list every category an intent carries, so this lets broadcasts tagged
    // CATEGORY_DEFAULT match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // For example the full action of AudioCacheSaver's SAVED broadcast becomes
        // "AudioCacheSaver.SAVED".
        seen.add(intent.getAction().substring(PKG.length()).replace(".broadcast", ""));
      }
    }, filter);
  }

  private AudioCacheService bind() {
    // The connection arrives only during pump; after an unbind the old instance is destroyed, so a
    // new bind gets a new service.
    app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    AppHost.pump();
    return service;
  }

  /** Entries go to the cache file and come back in a new service; earlier entries are kept. */
  @Test
  public void cacheFileRoundTripThroughLoaderAndSaver() {
    String url = "http://localhost:8765/a.mp3";
    // No index file exists under this name yet, so the loader is expected to report
    // FILE_NOT_FOUND.
    bind().switchTo("roundtrip.dat");
    AppHost.pump();
    assertTrue(seen.toString(), seen.contains("AudioCacheLoader.FILE_NOT_FOUND"));

    service.setPinned(url, true);
    service.setStatus(url, CacheItem.CacheState.PAUSED);
    service.setProgress(url, 4321);
    AudioCacheService.getCache("roundtrip.dat").setFilePath(url, service.getCacheFilePath("a.mp3"));
    // Unbinding the last client destroys the service in AppHost, and the index is expected to be
    // saved at that point.
    app.unbindService(connection);
    AppHost.pump();
    assertTrue(seen.toString(), seen.contains("AudioCacheSaver.SAVED"));

    // the next service must read the file, not find the map in memory
    AudioCacheService.registerCache("roundtrip.dat", null);
    // The QUEUED entry is set before switching, and the last assertions check that it survives the
    // load next to the loaded entry.
    bind().setStatus("http://localhost:8765/b.mp3", CacheItem.CacheState.QUEUED);
    service.switchTo("roundtrip.dat");
    AppHost.pump();
    assertTrue(seen.toString(), seen.contains("AudioCacheLoader.LOADED"));
    CacheItem item = service.getItem(url);
    assertTrue(item.pinned);
    assertEquals("a.mp3", item.fileName);
    assertEquals(CacheItem.CacheState.PAUSED, item.state);
    assertEquals(4321, item.progress);
    assertEquals(service.getCacheFilePath("a.mp3"), service.getFilePath(url));
    assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://localhost:8765/b.mp3").state);
    assertFalse(service.isDownloaded("http://localhost:8765/b.mp3"));
  }

  private int notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
  }

  private List<String> downloaderBroadcasts() {
    List<String> result = new ArrayList<>();
    for (String s : seen) {
      // Consecutive duplicates are collapsed: DOWNLOADING, PROGRESS, PROGRESS, DOWNLOADED gives
      // three entries.
      if (s.startsWith("FileDownloader.") && (result.isEmpty() || !result.get(result.size() - 1).equals(s))) {
        result.add(s);
      }
    }
    return result;
  }

  /** Download: the file lands in the cache folder, the entry is marked and the index saved. */
  @Test
  public void downloadFromServerMarksTheEntryAndSavesTheIndex() {
    String url = StubMediaServer.BASE_URL + "/media/remote.mp3";
    bind().switchTo("download.dat");
    AppHost.pump();
    assertTrue(service.downloadFile(url));
    AppHost.pump();
    assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.PROGRESS, FileDownloader.DOWNLOADED]",
        downloaderBroadcasts().toString());
    File file = new File(service.getFilePath(url));
    // The downloaded file must match the served file under stubs/test/media byte for byte in
    // length.
    assertEquals(new File("stubs/test/media/remote.mp3").length(), file.length());
    assertEquals(new File(AudioCacheMap.cacheDir), file.getParentFile());
    // The partial file must be gone once the download completes.
    assertFalse(new File(service.getPartialPath(url)).exists());
    assertTrue(service.isDownloaded(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    assertTrue(seen.toString(), seen.contains("AudioCacheSaver.SAVED"));
    assertEquals(0, notifications());

    // download-and-play of the cached track plays it at once and leaves no notification
    PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    assertTrue(service.download(url, false, true, play));
    AppHost.pump();
    // The play intent must be the first broadcast the application sent.
    assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    assertEquals(0, notifications());
  }

  /** A refused content type and a server that is down end in ERROR, with no file left. */
  @Test
  public void failedDownloadsLeaveNoFileAndNoNotification() throws Exception {
    int downPort;
    // Binding port 0 and closing the socket yields a port that was free a moment ago, so
    // connecting to it is expected to fail.
    try (ServerSocket socket = new ServerSocket(0)) {
      downPort = socket.getLocalPort();
    }
    bind();
    // Two failure paths: an HTML page from StubMediaServer and a port with nothing listening.
    for (String url : new String[] {StubMediaServer.BASE_URL + "/7.html", "http://localhost:" + downPort + "/media/remote.mp3"}) {
      // Cleared so downloaderBroadcasts reflects only the current URL.
      seen.clear();
      assertTrue(service.downloadFile(url));
      AppHost.pump();
      assertEquals(url, "[FileDownloader.DOWNLOADING, FileDownloader.ERROR]", downloaderBroadcasts().toString());
      assertFalse(new File(service.getFilePath(url)).exists());
      assertFalse(new File(service.getPartialPath(url)).exists());
      assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
      assertFalse(service.isDownloaded(url));
      assertEquals(0, notifications());
    }
  }

  /** Cancel during a download stops it and removes the partial file. */
  @Test
  public void cancelStopsARunningDownload() throws Exception {
    String url = StubMediaServer.BASE_URL + "/stream";
    bind().downloadFile(url);
    // the stream never ends: run the main looper only, the download runs on its own thread
    for (int i = 0; i < 2000 && !seen.contains("FileDownloader.PROGRESS"); i++) {
      AppHost.handOver();
      Thread.sleep(5);
    }
    assertTrue(new File(service.getPartialPath(url)).exists());
    // Cancelled while the stream is still sending data.
    service.cancelDownload(url);
    for (int i = 0; i < 2000 && !seen.contains("FileDownloader.CANCELLED"); i++) {
      AppHost.handOver();
      Thread.sleep(5);
    }
    // A final pump lets the cancelled task finish and the service settle before the files are
    // checked.
    AppHost.pump();
    assertEquals("[FileDownloader.DOWNLOADING, FileDownloader.PROGRESS, FileDownloader.CANCELLED]",
        downloaderBroadcasts().toString());
    assertFalse(new File(service.getPartialPath(url)).exists());
    assertFalse(new File(service.getFilePath(url)).exists());
    assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
    assertEquals(0, notifications());
  }
}
