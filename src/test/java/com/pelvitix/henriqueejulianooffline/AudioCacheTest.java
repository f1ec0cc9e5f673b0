package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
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
    for (String sender : new String[] {"AudioCacheLoader", "AudioCacheSaver", "FileDownloader"}) {
      for (String what : new String[] {"LOADED", "FILE_NOT_FOUND", "SAVED", "DOWNLOADING", "PROGRESS",
          "DOWNLOADED", "CANCELLED", "ERROR"}) {
        filter.addAction(PKG + sender + ".broadcast." + what);
      }
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        seen.add(intent.getAction().substring(PKG.length()).replace(".broadcast", ""));
      }
    }, filter);
  }

  private AudioCacheService bind() {
    app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    AppHost.pump();
    return service;
  }

  /** Entries go to the cache file and come back in a new service; earlier entries are kept. */
  @Test
  public void cacheFileRoundTripThroughLoaderAndSaver() {
    String url = "http://localhost:8765/a.mp3";
    bind().switchTo("roundtrip.dat");
    AppHost.pump();
    assertTrue(seen.toString(), seen.contains("AudioCacheLoader.FILE_NOT_FOUND"));

    service.setPinned(url, true);
    service.setStatus(url, CacheItem.CacheState.PAUSED);
    service.setProgress2(url, 4321);
    AudioCacheService.getCache("roundtrip.dat").setFilePath(url, service.getCacheFilePath("a.mp3"));
    app.unbindService(connection);
    AppHost.pump();
    assertTrue(seen.toString(), seen.contains("AudioCacheSaver.SAVED"));

    // the next service must read the file, not find the map in memory
    AudioCacheService.registerCache("roundtrip.dat", null);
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
}
