/*
 * Tests Playlist, its PlaylistBuilder and PlaylistFile directly, without any service or screen.
 * StubMediaServer serves the remote files and podcast feeds, and a plain ServerSocket stands in
 * for a feed that never answers. The cases cover building each screen's list from its resource
 * arrays and assets, feed expansion, cancelling a build from another thread, a save and load round
 * trip, load failures, and how next and previous move under the repeat and shuffle modes.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.*;

import android.content.Context;

import com.pelvitix.henriqueejulianooffline.Playlist.AdvanceReason;
import com.pelvitix.henriqueejulianooffline.Playlist.PlaylistBuilder;
import com.pelvitix.henriqueejulianooffline.Playlist.PlaylistFile;
import com.pelvitix.henriqueejulianooffline.Playlist.RepeatMode;
import com.pelvitix.henriqueejulianooffline.Playlist.ShuffleMode;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; the expansion tests fetch feeds and episodes from its
        // BASE_URL.
        StubMediaServer.start();
    }

    private int array(String screen, String kind) {
        // Looks up arrays by name, e.g. "Audio469706" and "files" give Audio469706_track_files;
        // getIdentifier returns 0 when no such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    private PlaylistBuilder screenBuilder(int screen) {
        PlaylistBuilder b = new PlaylistBuilder(context);
        String s = Screens.BUILT.get(screen).getSimpleName();
        // Each screen's list is named "<simple name>/playlist_<index>", and its simple name is
        // also the owner.
        b.name = s + "/playlist_" + screen;
        b.ownerClassName = s;
        return b.fromResources(context, array(s, "files"), array(s, "titles"), array(s, "descriptions"), array(s, "types"));
    }

    private static PlaylistBuilder threeTracks() {
        String[] three = { "a.mp3", "b.mp3", "c.mp3" };
        // Title, description and file are all the same names, with id "id" and name "x"; with no
        // podcast type, building needs no network.
        return new PlaylistBuilder("id", "x").addTracks(three, three, three, new String[] { "audio", "audio", "audio" });
    }

    @Test
    public void eachScreenBuildsItsListFromItsArraysAndAssets() throws Exception {
        for (int i = 0; i < Screens.BUILT.size(); i++) {
            String s = Screens.BUILT.get(i).getSimpleName();
            boolean podcast = Playlist.isExpandable(context, array(s, "types"), array(s, "files"));
            // Only the screens ending in 06, 11 or 13 have a podcast entry, and their feed expands
            // to two episodes: 4 fixed items + 2 = 6.
            assertEquals(s, s.matches(".*(06|11|13)"), podcast);
            Playlist p = screenBuilder(i).build();
            assertEquals(s, podcast ? 6 : 4, p.size());
            assertTrue(p.isSame(screenBuilder(i).build()));
            // The first two items are assets under the list's folder, and reading one byte proves
            // each one is present and not empty.
            for (int k = 0; k < 2; k++) {
                assertTrue(p.getItem(k).isAsset());
                InputStream in = context.getAssets().open(p.folder + "/" + p.getItem(k).uri);
                assertTrue(in.read() != -1);
                in.close();
            }
            // Item 2 is the remote file, which can be cached and shared; item 3 is the live
            // stream, which cannot be cached.
            assertTrue(p.getItem(2).isCacheable() && p.getItem(2).hasShareableUrl());
            assertTrue(p.getItem(3).type.isLiveStream() && !p.getItem(3).isCacheable());
        }
    }

    @Test
    public void expansionReplacesAFeedByItsEpisodesAndAnUnreadableFeedByNothing() throws Exception {
        PlaylistBuilder screen = new PlaylistBuilder(context);
        screen.name = "Audio469706/playlist_0";
        Playlist skeleton = screen.build();
        // Rebuilt with the skeleton's id, name and folder, so the expanded result still counts as
        // the same list.
        PlaylistBuilder b = new PlaylistBuilder(skeleton.id, skeleton.name);
        b.folder = skeleton.folder;
        String[] files = context.getResources().getStringArray(array("Audio469706", "files"));
        String[] types = context.getResources().getStringArray(array("Audio469706", "types"));
        Playlist p = b.addTracks(files, files, files, types).build();
        assertTrue(p.isSame(skeleton));
        assertEquals(6, p.size());
        // The episodes follow the four fixed items at indices 4 and 5, and the stub server answers
        // their urls with 200.
        assertEquals("Episode 1", p.getItem(4).title);
        assertEquals("Episode 2", p.getItem(5).title);
        assertTrue(p.getItem(5).description.contains("Placeholder Podcast"));
        HttpURLConnection c = (HttpURLConnection) new URL(p.getItem(5).uri).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();

        // Neither the missing none.xml nor remote.mp3, which is not a feed, yields episodes, so of
        // three entries only "a.mp3" remains.
        String[] feeds = { "a.mp3", StubMediaServer.BASE_URL + "/media/none.xml", StubMediaServer.BASE_URL + "/media/remote.mp3" };
        p = new PlaylistBuilder("id", "x").addTracks(feeds, feeds, feeds, new String[] { "audio", "podcast", "podcast" }).build();
        assertEquals(1, p.size());
        assertEquals("a.mp3", p.getItem(0).uri);
    }

    @Test
    public void cancelFromAnotherThreadStopsAnExpansionAndWins() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The listener accepts but never answers, so the build blocks inside the feed request.
            String[] feed = { "http://localhost:" + silent.getLocalPort() + "/podcast.xml" };
            final PlaylistBuilder b = new PlaylistBuilder("id", "x").addTracks(feed, feed, feed, new String[] { "podcast" });
            assertTrue(b.isPending());
            // A non-null sentinel, so the later null proves build() returned null rather than
            // never assigning.
            final Object[] result = { "not built" };
            Thread t = new Thread(() -> result[0] = b.build());
            t.start();
            Socket request = silent.accept();
            // Reading one byte of the request shows that the build is running before cancel() is
            // called.
            request.getInputStream().read();
            assertTrue(b.isRunning());
            b.cancel();
            t.join(5000);
            // The request is closed only after the join, so the silent server cannot be what ended
            // the build.
            request.close();
            assertFalse(t.isAlive());
            assertNull(result[0]);
            assertTrue(b.isCancelled() && !b.isRunning() && !b.isPending());
        }
    }

    @Test
    public void aSavedListLoadsBackTheSameAndIdentical() throws Exception {
        Playlist p = screenBuilder(1).build();
        // Non-default modes, an index and a shuffled order are set before saving, so the round
        // trip has to keep all of them.
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.shuffle();
        long before = System.currentTimeMillis();
        new PlaylistFile(p).save(context, "list.json");
        PlaylistFile f = new PlaylistFile();
        f.load(context, "list.json");
        Playlist q = f.read(context);
        // The stored timestamp falls between the moments just before the save and after the read.
        assertTrue(f.timestamp >= before && f.timestamp <= System.currentTimeMillis());
        assertTrue(q.isSame(p) && q.isIdenticalTo(p) && q.hasSameOrder(p));
        assertEquals(2, q.getCurrentIndex());
        assertEquals(ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals(p.folder, q.folder);
        assertEquals(p.ownerClassName, q.ownerClassName);
        // Player state comes back as Stopped after the round trip.
        assertEquals(AudioService.PlaybackState.Stopped, q.playerState);

        // a reorder keeps it the same list with the same items
        do q.shuffle(); while (q.hasSameOrder(p));
        assertTrue(q.isSame(p) && q.isIdenticalTo(p));
        assertFalse(q.isSame(null) || q.isIdenticalTo(screenBuilder(0).build()));
    }

    @Test
    public void loadFailsOnAMissingOrBadFileAndStopsWhenCancelled() throws Exception {
        try {
            // A missing file throws FileNotFoundException, whereas unparseable content does not
            // throw and only sets hasFailed.
            new PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes());
        out.close();
        PlaylistFile f = new PlaylistFile();
        f.load(context, "bad.json");
        assertTrue(f.hasFailed());

        new PlaylistFile(threeTracks().build()).save(context, "list.json");
        f = new PlaylistFile();
        // The state is set to CANCELLED before load, so the load stops and read returns null.
        f.state = PlaylistFile.PlaylistFileState.CANCELLED;
        f.load(context, "list.json");
        assertTrue(f.isCancelled());
        assertNull(f.read(context));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks().build();
        // With the default repeat mode, next from a new list lands on 0 and previous stays at 0;
        // MANUAL wraps from 2 to 0, but COMPLETED at 2 ends the list at -1.
        p.next(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.next(AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 1 on COMPLETED but still moves to 2 on MANUAL.
        p.setCurrentIndex(1);
        p.next(AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps COMPLETED from 2 to 0, and previous from 0 wraps to 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.next(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist p = threeTracks().build();
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        // Shuffling with current index 1 makes 1 the first track played, and two completions reach
        // the other two tracks.
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        int[] played = new int[3];
        for (int i = 0; i < 3; i++) {
            played[i] = p.getCurrentIndex();
            seen.add(played[i]);
            if (i < 2)
                p.next(AdvanceReason.COMPLETED);
        }
        assertEquals(1, played[0]);
        assertEquals(3, seen.size());
        // previous steps back in shuffle order, to played[1], not to the next lower index.
        p.previous();
        assertEquals(played[1], p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        // MANUAL goes to played[2], the last in the order; COMPLETED there ends at -1 without
        // repeat, while under ALL_TRACKS it wraps to the first shuffled track, 1.
        p.next(AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(played[2]);
        p.next(AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
    }
}
