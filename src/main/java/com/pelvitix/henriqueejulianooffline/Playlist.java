/*
 * Holds one screen's track list with a cursor and a shuffle order, builds it from resource arrays,
 * and saves and loads it as JSON. PlaylistBuilder collects tracks, then build() fetches podcast
 * feeds over HTTP, turns them into episodes, sets the play order and returns the list. build()
 * runs on one thread while cancel() may arrive from another. Navigation with next() and previous()
 * maps the current item index to a position in the play order and back, so the order must stay a
 * permutation of the item indexes. PlaylistFile writes every field, cursor and order included, to
 * a private file and rebuilds an equal Playlist from it, reporting progress through its volatile
 * state.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a cursor (the current index) and a play order for shuffling.
 * Built by PlaylistBuilder, saved and loaded by PlaylistFile.
 */
public class Playlist {
    /**
     * Read by next() and previous(): OFF ends the list after a completed last track, ONE_TRACK
     * repeats a completed track, and ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes navigation follow order; SEQUENTIAL walks item indexes directly and ignores
     * order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves on: the user asked (MANUAL), or the current track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** AUTOMATIC: build() replaces each podcast entry by its episodes. */
    public enum ExpandPolicy { AUTOMATIC }

    /** The same for every build, load and expansion of one screen's list. */
    public String id;
    public String name;
    /** Asset sub-folder: an asset item is at folder + "/" + uri. */
    public String folder;
    public String extra;
    public String ownerClassName;
    public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state, for the row icons. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by build() and fromJson; nothing shown adds or removes items afterwards.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in SHUFFLE mode: item indexes. */
    private int[] order = new int[0];
    /**
     * -1 means no current item. setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for out-of-range values.
     */
    private int currentIndex = -1;

    /**
     * Instances come only from PlaylistBuilder.build() and PlaylistFile.fromJson.
     */
    private Playlist() {
    }

    /** True when one of the tracks (types first, then files) is a podcast feed. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Pairs beyond the shorter array are ignored, so a type without a matching file never
        // counts.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST)
                return true;
        return false;
    }

    /** Runs before isIdenticalTo; there is nothing to prepare. */
    public static void prepareCompare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemSource(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first position whose item matches the given one according to AudioItem.matches,
     * or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri never equals anything, so it always gives -1.
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard means that with no current item, no row counts as current, not even index
        // -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same list (same id), in any order. */
    public boolean isSame(Playlist other) {
        // Two lists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or the same list with the same items in the same order. */
    public boolean isIdenticalTo(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !isSame((Playlist) other))
            return false;
        List<AudioItem> otherItems = ((Playlist) other).items;
        // Items are compared position by position, so the same items in other positions are not
        // identical; the shuffle order is not compared here (see hasSameOrder).
        if (otherItems.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).matches(otherItems.get(i)))
                return false;
        return true;
    }

    /** Same shuffle play order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** A new random play order that starts with the current item. */
    public void shuffle() {
        // Example: five items with current 2 leave the other four [0,1,3,4]; these are shuffled,
        // say to [3,0,4,1], and 2 goes in front, giving order [2,3,0,4,1].
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                indexes.add(i);
        Collections.shuffle(indexes);
        // With no current item (-1) nothing was left out, so every index is shuffled and none is
        // forced first.
        if (isValidIndex(currentIndex))
            indexes.add(0, currentIndex);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    /**
     * Moves the cursor to the next track in play order. A completed track is played again under
     * ONE_TRACK. Past the last track the cursor goes back to the first, except that a completed
     * last track under OFF ends the list (current index -1).
     */
    public void next(AdvanceReason reason) {
        // An empty list leaves the cursor unchanged.
        if (items.isEmpty())
            return;
        // Under ONE_TRACK, a completed track leaves the cursor in place so the same item plays
        // again; with no current item it falls through and starts the list.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return;
        // From no current item, positionOf gives -1 (directly, or because -1 is not in order), so
        // position 0 starts the list. Shuffle example: order [2,0,1] with current 0 gives position
        // 1+1 = 2, which is item 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Only a completed last track under OFF stops; a MANUAL move, or a completion under
            // ALL_TRACKS, wraps to position 0. Example: three sequential items with current 2 give
            // -1 on COMPLETED under OFF and 0 on MANUAL.
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = itemAt(position);
    }

    /** Moves the cursor to the previous track in play order; before the first, to the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty())
            return;
        int position = positionOf(currentIndex) - 1;
        // Before the first position, only ALL_TRACKS wraps to the last. OFF and ONE_TRACK stay on
        // the first item in play order, and the same clamp applies from no current item (-1 - 1 =
        // -2).
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        currentIndex = itemAt(position);
    }

    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Maps an item index to its place in play order. Sequential lists use the index itself; an
     * index not found in order, such as -1, gives -1.
     */
    private int positionOf(int index) {
        if (!isShuffled())
            return index;
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        return -1;
    }

    /**
     * The inverse of positionOf; position must be in 0..size-1, which next and previous ensure.
     */
    private int itemAt(int position) {
        return isShuffled() ? order[position] : position;
    }

    /**
     * Builds a Playlist from track arrays. A podcast entry is fetched over HTTP and replaced by one
     * audio item per RSS item; a feed that cannot be read adds nothing. cancel() may come from any
     * thread and wins: build() then returns null.
     */
    public static class PlaylistBuilder {
        /** The playlist path, "Audio4697NN/playlist_K". */
        public String name;
        public String folder;
        public String extra;
        public String ownerClassName;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Null for a new list; build() then uses name as the id.
         */
        private final String id;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because cancel() and the state queries run on threads other
         * than the one running build().
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        /**
         * The feed request in flight, published so cancel() can disconnect it from another thread;
         * null between requests.
         */
        private volatile HttpURLConnection connection;

        /** A new list; its id follows from name. */
        public PlaylistBuilder(Context context) {
            // Same as PlaylistBuilder(null, null); name must be set before build() for the list to
            // get an id and folder.
            this(null, null);
        }

        /** A list that keeps the id and name of the one it replaces. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel: files sets the count, and the other three must be at least
         * as long (see addTracks).
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Stops early once cancelled. Titles, descriptions and types are read at each files
            // position, so a shorter array throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            return this;
        }

        /** The list, or null when cancelled. */
        public Playlist build() {
            // Marks the build as started for isRunning and isPending, before any network work.
            started = true;
            Playlist playlist = new Playlist();
            // Without a given id, the name is used, so rebuilding the same screen's list gives the
            // same id and isSame holds.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            // The folder defaults to the name as well.
            playlist.folder = folder != null ? folder : name;
            playlist.extra = extra;
            playlist.ownerClassName = ownerClassName;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Each podcast entry is replaced in place by its episodes, keeping list order. A
            // cancel stops the loop, and the result is dropped below.
            for (int i = 0; i < tracks.size() && !cancelled; i++) {
                AudioItem track = tracks.get(i);
                if (track.type == AudioItem.TrackType.PODCAST && expandPolicy == ExpandPolicy.AUTOMATIC)
                    playlist.items.addAll(readFeed(track.uri));
                else
                    playlist.items.add(track);
            }
            // A sequential list keeps the identity order [0,1,...]. shuffle() runs while
            // currentIndex is still -1, so all items are shuffled.
            playlist.order = new int[playlist.items.size()];
            for (int i = 0; i < playlist.order.length; i++)
                playlist.order[i] = i;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // Set even when cancelled, so isRunning turns false either way.
            finished = true;
            return cancelled ? null : playlist;
        }

        /**
         * The flag is set before the connection is read, while readFeed publishes its connection
         * before checking the flag, so one side always sees the other. Disconnecting makes a
         * blocked read fail at once.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True from the start of build() until it returns.
         */
        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }

        private List<AudioItem> readFeed(String url) {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection c = null;
            try {
                // 15 s limits on connecting and on each read, so a stalled feed cannot hold
                // build() indefinitely.
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Published before the cancelled check: if cancel() ran earlier it found no
                // connection to close, and this check catches it instead.
                connection = c;
                if (cancelled)
                    return episodes;
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the XML itself.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String tag = parser.getName();
                        // Only tags inside an item element are read; channel-level title and
                        // description are skipped because episode is null there.
                        if (event == XmlPullParser.START_TAG && "item".equals(tag))
                            episode = new AudioItem(null, null, null, AudioItem.TrackType.AUDIO);
                        else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                            // An item without an enclosure url is dropped.
                            if (episode.uri != null)
                                episodes.add(episode);
                            episode = null;
                        } else if (event == XmlPullParser.START_TAG && episode != null) {
                            // nextText moves the parser to the end tag, and the loop's next()
                            // continues after it.
                            if ("title".equals(tag))
                                episode.title = parser.nextText();
                            else if ("description".equals(tag))
                                episode.description = parser.nextText();
                            else if ("enclosure".equals(tag))
                                episode.uri = parser.getAttributeValue(null, "url");
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // Any failure drops the whole feed, including episodes already parsed, so build()
                // adds nothing for that entry.
                episodes.clear();
            } catch (XmlPullParserException e) {
                episodes.clear();
            } catch (RuntimeException e) {
                // cancel() disconnecting while the request is being written
                episodes.clear();
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                if (c != null)
                    c.disconnect();
            }
            return episodes;
        }
    }

    /** One playlist as JSON in the app's private files. */
    public static class PlaylistFile {
        /**
         * save moves from RUNNING to DONE or FAILED. load does the same, or stays CANCELLED when
         * the state is set to CANCELLED while it reads.
         */
        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** Save time (ms); valid after load. */
        public long timestamp;
        /**
         * Given to the constructor for save, or set by load; null until then.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            try {
                // The timestamp is taken before serializing and stored in the JSON, so load
                // restores the same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // MODE_PRIVATE replaces any earlier file of that name.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                // JSON errors reach the caller as IOException, like write errors.
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * Reads the file; FileNotFoundException when there is none. Stops when state turns
         * CANCELLED; a file that is not a saved playlist leaves state FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // A load cancelled before it starts does nothing and never enters RUNNING.
            if (state == PlaylistFileState.CANCELLED)
                return;
            state = PlaylistFileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The state is checked after each read of up to 8192 bytes, so a cancel stops
                    // within one chunk, and that chunk is not kept.
                    while ((n = in.read(buffer)) != -1 && state != PlaylistFileState.CANCELLED)
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            // Partial bytes from a cancelled read are never parsed.
            if (state == PlaylistFileState.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                // Unlike read errors, this does not throw, so callers must check hasFailed().
                state = PlaylistFileState.FAILED;
            }
        }

        /** The loaded playlist. */
        public Playlist read(Context context) throws IOException {
            return playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        /**
         * JSONObject.put removes the key when the value is null, and string() reads an absent key
         * back as null, so null fields survive the round trip.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("extra", p.extra);
            json.put("ownerClassName", p.ownerClassName);
            json.put("expandPolicy", p.expandPolicy.name());
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // Cursor and play order are stored as they are, so a loaded list resumes at the same
            // item and in the same shuffle sequence.
            json.put("currentIndex", p.currentIndex);
            JSONArray order = new JSONArray();
            for (int i : p.order)
                order.put(i);
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("type", item.type.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(json, "id");
            p.name = string(json, "name");
            p.folder = string(json, "folder");
            p.extra = string(json, "extra");
            p.ownerClassName = string(json, "ownerClassName");
            // Enum fields are read back by the name() that toJson wrote.
            p.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            p.order = new int[order.length()];
            for (int i = 0; i < p.order.length; i++)
                p.order[i] = order.getInt(i);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = string(o, "artist");
                item.album = string(o, "album");
                item.year = string(o, "year");
                p.items.add(item);
            }
            return p;
        }

        /**
         * isNull is true both for a missing key and for JSON null, so both read as null.
         */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
