/*
 * Runs the same three scenarios against six playlist manager services. Each one differs in its
 * class, its action prefix and the names of its static playlist accessors, so each parameter row
 * supplies them as method references. A test starts the manager with an explicit intent whose
 * action is prefix + "action." + X. It records every local broadcast prefix + "broadcast." + Y in
 * arrival order, then checks the last broadcast, the status read back through readStatus and the
 * playlist the manager now holds. The scenarios cover loading missing, torn, fresh and stale
 * files; expanding a podcast list and saving it; and cancelling an expansion whose feed request
 * never gets an answer.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

/** Each of the six playlist managers, driven by start intents as its screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String PKG = "com.pelvitix.henriqueejulianooffline.";
  /**
   * Extra keys are shared by all six managers; only the actions carry the per-class prefix.
   */
  private static final String EXTRA = PKG + "PlaylistManager.extra.";

  @Parameters(name = "{0}")
  public static Collection<Object[]> managers() {
    // Two of the classes name their prefix getter getPrefix and their accessors Loaded, and one
    // names its accessors Cached; the casts fix each method reference to the column's functional
    // type.
    return Arrays.asList(new Object[][] {
      {Audio469706_PlaylistManager.class, Audio469706_PlaylistManager.getActionPrefix(),
          (Consumer<Playlist>) Audio469706_PlaylistManager::setCurrentPlaylist,
          (Supplier<Playlist>) Audio469706_PlaylistManager::getCurrentPlaylist,
          (Function<ContextWrapper, PlaylistStatus>) Audio469706_PlaylistManager::readStatus},
      {Audio469708_PlaylistManager.class, Audio469708_PlaylistManager.getActionPrefix(),
          (Consumer<Playlist>) Audio469708_PlaylistManager::setCurrentPlaylist,
          (Supplier<Playlist>) Audio469708_PlaylistManager::getCurrentPlaylist,
          (Function<ContextWrapper, PlaylistStatus>) Audio469708_PlaylistManager::readStatus},
      {Audio469709_PlaylistManager.class, Audio469709_PlaylistManager.getPrefix(),
          (Consumer<Playlist>) Audio469709_PlaylistManager::setLoadedPlaylist,
          (Supplier<Playlist>) Audio469709_PlaylistManager::getLoadedPlaylist,
          (Function<ContextWrapper, PlaylistStatus>) Audio469709_PlaylistManager::readStatus},
      {Audio469711_PlaylistManager.class, Audio469711_PlaylistManager.getActionPrefix(),
          (Consumer<Playlist>) Audio469711_PlaylistManager::setCurrentPlaylist,
          (Supplier<Playlist>) Audio469711_PlaylistManager::getCurrentPlaylist,
          (Function<ContextWrapper, PlaylistStatus>) Audio469711_PlaylistManager::readStatus},
      {Audio469713_PlaylistManager.class, Audio469713_PlaylistManager.getPrefix(),
          (Consumer<Playlist>) Audio469713_PlaylistManager::setLoadedPlaylist,
          (Supplier<Playlist>) Audio469713_PlaylistManager::getLoadedPlaylist,
          (Function<ContextWrapper, PlaylistStatus>) Audio469713_PlaylistManager::readStatus},
      {Audio469716_PlaylistManager.class, Audio469716_PlaylistManager.getActionPrefix(),
          (Consumer<Playlist>) Audio469716_PlaylistManager::setCachedPlaylist,
          (Supplier<Playlist>) Audio469716_PlaylistManager::getCachedPlaylist,
          (Function<ContextWrapper, PlaylistStatus>) Audio469716_PlaylistManager::readStatus},
    });
  }

  private final Class<?> manager;
  private final String prefix;
  private final Consumer<Playlist> setPlaylist;
  private final Supplier<Playlist> getPlaylist;
  private final Function<ContextWrapper, PlaylistStatus> readStatus;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by recorder on the main looper in arrival order; last() and the expansion test index
   * into it.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  public PlaylistManagerTest(Class<?> manager, String prefix, Consumer<Playlist> setPlaylist,
      Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus) {
    this.manager = manager;
    this.prefix = prefix;
    this.setPlaylist = setPlaylist;
    this.getPlaylist = getPlaylist;
    this.readStatus = readStatus;
  }

  @Before
  public void listen() {
    // AppHost.start() runs before the receiver is registered.
    AppHost.start();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      // Registers the five outcome actions under this manager's prefix; adding CATEGORY_DEFAULT
      // lets broadcasts that carry it match, and it does not block those without it.
      filter.addAction(prefix + "broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  @After
  public void unregister() {
    // Unregistering stops one test's recorder from also collecting the next test's broadcasts.
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
  }

  private Intent request(String action) {
    // Explicit component plus action, so exactly the parameterized manager class receives it.
    return new Intent(prefix + "action." + action, null, app, manager);
  }

  /** The last broadcast: its action suffix and its STATUS, PLAYLIST_ID or FILENAME extra. */
  private String last(String extra) {
    // For example, action prefix + "broadcast.PLAYLIST_LOADED" with PLAYLIST_ID "abc" gives
    // "broadcast.PLAYLIST_LOADED abc"; this throws if nothing was recorded yet.
    Intent intent = broadcasts.get(broadcasts.size() - 1);
    return intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + extra);
  }

  /** The skeleton a screen hands over before expanding its expandable list (Audio469706's). */
  private Playlist skeleton() {
    // Only a name, an expand policy and an owner are set; the tracks come from the resource arrays
    // in expandRequest.
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
    b.name = "Audio469706/playlist_0";
    b.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    b.ownerClassName = PKG + "Audio469706";
    return b.build();
  }

  private Intent expandRequest() {
    // Gives the four track arrays to expand from, the output file name and the save flag, so one
    // request yields PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
    return request("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio469706_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio469706_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio469706_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio469706_track_types)
        .putExtra(EXTRA + "FILENAME", "expanded.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  @Test
  public void loadsFreshFilesAndReportsStaleMissingAndUnreadableOnes() throws Exception {
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
    b.name = "Audio469708/playlist_1";
    Playlist saved = b.fromResources(app, R.array.Audio469708_track_files, R.array.Audio469708_track_titles,
        R.array.Audio469708_track_descriptions, R.array.Audio469708_track_types).build();
    // The file is written through PlaylistFile directly, so the manager's own save path plays no
    // part in this test.
    new Playlist.PlaylistFile(saved).save(app, "list.json");

    // Four loads in a row, each checked against the newest broadcast: a missing file gives
    // NOT_FOUND, torn JSON gives ERROR_LOADING, a valid file gives LOADED with the saved id and
    // FRESH status.
    app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
    AppHost.pump();
    assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last("STATUS"));
    assertEquals(PlaylistStatus.NOT_FOUND, readStatus.apply(app));

    try (FileOutputStream out = app.openFileOutput("torn.json", Context.MODE_PRIVATE)) {
      // A JSON object cut off after its first key, so reading it fails partway.
      out.write("{\"name\":".getBytes("UTF-8"));
    }
    app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", "torn.json"));
    AppHost.pump();
    assertEquals("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", last("STATUS"));
    assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(app));

    app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
    AppHost.pump();
    assertEquals("broadcast.PLAYLIST_LOADED " + saved.id, last("PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
    // The loaded playlist is compared with isIdenticalTo, not reference equality.
    assertTrue(getPlaylist.get().isIdenticalTo(saved));

    // The file was saved at least 20 ms before this load and the allowed age is 10 ms, so an age
    // of 20 or more exceeds it and gives STALE.
    Thread.sleep(20);
    app.startService(request("LOAD").putExtra(EXTRA + "FILENAME", "list.json")
        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    AppHost.pump();
    assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last("STATUS"));
    assertEquals(PlaylistStatus.STALE, readStatus.apply(app));
  }

  @Test
  public void expandsAPodcastListAndSavesIt() throws Exception {
    Playlist skeleton = skeleton();
    // The skeleton must be the manager's current playlist before EXPAND, since the expansion
    // starts from it.
    setPlaylist.accept(skeleton);
    app.startService(expandRequest());
    AppHost.pump();

    // The first broadcast is the expansion and carries the skeleton's id, so the expanded list
    // keeps that id; the last one is the save.
    assertEquals("broadcast.PLAYLIST_EXPANDED " + skeleton.id, broadcasts.get(0).getAction().substring(prefix.length())
        + " " + broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("broadcast.PLAYLIST_SAVED expanded.json", last("FILENAME"));
    assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
    Playlist expanded = getPlaylist.get();
    // two assets, the remote file, the stream and the feed's two episodes
    assertEquals(6, expanded.size());
    // The owner and folder come from the skeleton's builder fields, not from the resource arrays.
    assertEquals(PKG + "Audio469706", expanded.ownerClassName);
    assertEquals("Audio469706/playlist_0", expanded.folder);
    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    // Reading expanded.json back checks that the saved file matches the list held in memory.
    file.load(app, "expanded.json");
    assertTrue(file.read(app).isIdenticalTo(expanded));
  }

  @Test
  public void cancelDuringExpandLeavesTheListAlone() throws Exception {
    Playlist skeleton = skeleton();
    setPlaylist.accept(skeleton);
    // ProxySelector.getDefault() is global to the JVM, so it is restored in finally even if an
    // assertion or accept fails.
    ProxySelector proxies = ProxySelector.getDefault();
    // A loopback listener with a backlog of 1 that never replies; the 20 s timeout makes accept
    // fail instead of hanging if no request arrives.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // the feed request goes through a proxy that never answers: the expansion runs until cancelled
      silent.setSoTimeout(20_000);
      ProxySelector.setDefault(new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
          return Collections.singletonList(new Proxy(Proxy.Type.HTTP, silent.getLocalSocketAddress()));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {}
      });
      app.startService(expandRequest());
      AppHost.handOver();
      try (Socket feedRequest = silent.accept()) {
        // Reading the request line proves the expansion is blocked on the feed before CANCEL is
        // sent.
        new BufferedReader(new InputStreamReader(feedRequest.getInputStream())).readLine();
        app.startService(request("CANCEL"));
        // The socket stays open until a broadcast arrives, so the cancel, not a closed connection,
        // is what ends the expansion.
        AppHost.pumpUntil(() -> !broadcasts.isEmpty());
      }
    } finally {
      ProxySelector.setDefault(proxies);
    }

    assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last("STATUS"));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus.apply(app));
    // assertSame: the manager still holds the very skeleton object, and no expanded.json was
    // written.
    assertSame(skeleton, getPlaylist.get());
    assertFalse(app.getFileStreamPath("expanded.json").exists());
  }
}
