package com.pelvitix.henriqueejulianooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvitix.henriqueejulianooffline.Playlist.PlaylistBuilder;
import com.pelvitix.henriqueejulianooffline.Playlist.PlaylistFile;
import com.pelvitix.henriqueejulianooffline.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service class that manages the loading, saving, and expanding of playlists.
 * <p>Uses IntentService to run in its own thread. </p>
 */
public class Audio469708_PlaylistManager extends IntentService {

    /** "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager." */
    private final static String ACTION_PREFIX =
            "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.";

    /** Name of the SharedPreferences file holding the status. */
    private static final String PREFS_NAME =
            "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager";

    /** SharedPreferences key of the persisted status. */
    private static final String PREF_STATUS = "STATUS";

    /** "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.action.LOAD" */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.action.EXPAND" */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.action.SAVE" */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /** "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.action.CANCEL" */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** Broadcast when a file has been loaded.
     * <p>Intent extras contain the file name ({@link #EXTRA_FILENAME}) and the PlaylistId ({@link #EXTRA_PLAYLIST_ID}).</p>
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** Broadcast when a file has not been loaded.
     * <p>Intent extras contain the file name ({@link #EXTRA_FILENAME}) and the status code ({@link #EXTRA_STATUS}).</p>
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast when the playlist has been expanded.
     * <p>Intent extras contain the PlaylistId ({@link #EXTRA_PLAYLIST_ID}).</p>
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast when a file has been saved.
     * <p>The intent extra {@link #EXTRA_FILENAME} contains the file name.</p>
     */
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Broadcast on an error.
     * <p>The intent extras contain the status code ({@link #EXTRA_STATUS}).</p>
     * <p>If the error is related to a load or a save,
     *  the intent extras contain the file name ({@link #EXTRA_FILENAME}).</p>
     * <p>If the error is related to an expansion,
     *  the intent extras contain the PlaylistId ({@link #EXTRA_PLAYLIST_ID}).</p>
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID" */
    static final String EXTRA_FILES_RES_ID =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID" */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID" */
    static final String EXTRA_TITLES_RES_ID =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID" */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING" */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME" */
    static final String EXTRA_FILENAME =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS" */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID" */
    static final String EXTRA_PLAYLIST_ID =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID";

    /** "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS" */
    static final String EXTRA_STATUS =
            "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS";

    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * so it must stay volatile. Nothing in this class resets it, so after a cancel every later
     * load or expand on this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and save. onDestroy and ACTION_CANCEL mark whichever store is current
     * as cancelled.
     */
    private volatile PlaylistFile store;

    /**
     * Only an expand assigns this, and it is kept afterwards. A later load therefore also fails
     * its cancel check if this builder was cancelled.
     */
    private volatile PlaylistBuilder builder;

    private LocalBroadcastManager broadcastManager;

    /**
     * The in-memory copy of the status. Error and not-loaded broadcasts send its name, so
     * setStatus must run before they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current playlist being processed. */
    private static Playlist currentPlaylist;

    /** "com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager." */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Sets the {@link #currentPlaylist}. */
    static void setCurrentPlaylist(Playlist value) {
        // The field is static, so the playlist outlives service instances. ACTION_EXPAND and
        // ACTION_SAVE both read it.
        currentPlaylist = value;
    }

    /** The {@link #currentPlaylist}. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Creates an intent for loading a playlist.
     * @return <code>Intent </code>with action {@link #ACTION_LOAD} and {@link #EXTRA_FILENAME} set
     *  to <code>fileName</code> and {@link #EXTRA_MAX_AGE_MILLISECS} set to <code>0</code>.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio469708_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 skips the age check in loadPlaylist, so the file loads however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads a playlist from a file.
     * <p>Sets {@link #status} to {@link PlaylistStatus#STALE STALE}, {@link PlaylistStatus#FRESH FRESH},
     *  {@link PlaylistStatus#NOT_FOUND NOT_FOUND}, or {@link PlaylistStatus#ERROR_LOADING ERROR_LOADING}. </p>
     *
     * @param fileName The name of the file.
     * @param maxAgeMillis The max age in milliseconds. Set to <code>0</code> to load the file regardless
     *  of age.
     * @return a <code>Playlist</code> (or <code>null</code> if not loaded).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Sampled before the load, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // A cancelled store returns null without changing the status, a failed one with
                // ERROR_LOADING. The caller then reports the cancel or a not-loaded broadcast.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // A negative age means the timestamp is in the future, and that also counts as
                    // stale. Example: with maxAge 86400000, a file saved 25 hours earlier has age
                    // 90000000 and is STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = store.read(this);
                    // FRESH is set only after read succeeds. If read throws, the status becomes
                    // ERROR_LOADING instead.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Saves a playlist to a file.
     * <p>Sets {@link #status} to {@link PlaylistStatus#SAVING SAVING}, {@link PlaylistStatus#SAVED SAVED}, or
     *  {@link PlaylistStatus#ERROR_SAVING ERROR_SAVING}. </p>
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name fails at once with ERROR_SAVING. The broadcast
        // carries that name, which may be null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Persisted before writing so isSavingOrExpanding reports true, and so onDestroy leaves this
        // store running.
        setStatus(PlaylistStatus.SAVING);
        store = new PlaylistFile(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /** Persists the {@link PlaylistStatus} value to SharedPreferences.
     * <p>This allows the status to persist across (re-)instantiations of {@link Audio469708_PlaylistManager}. </p>
     */
    private void setStatus(PlaylistStatus value) {
        // The field is set first, then persisted, so broadcasts and static readers agree.
        status = value;
        persistStatus(PREF_STATUS, value);
    }

    /** Reads the {@link PlaylistStatus} value from SharedPreferences. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is no longer a
                // PlaylistStatus constant.
                value = PlaylistStatus.valueOf(statusName);
            }
        }
        return value;
    }

    /** The Playlist Manager is expanding a playlist. */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** The Playlist Manager is loading or expanding a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** The Playlist Manager is saving or expanding a playlist. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /** Persists the status. */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, so renaming a constant breaks readStatus for values already
                // stored.
                editor.putString(key, value.name());
                // commit blocks until written. Every setStatus caller runs on the worker thread,
                // and readStatus sees the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /** Broadcasts the <code>FILENAME</code> of the saved file. */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts the <code>filename</code> or the <code>playlistId</code> and the <code>status</code>. */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Absent values are left out rather than sent as null extras. Receivers must test whether
        // each extra is present.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Audio469708_PlaylistManager() {
        super("Audio469708_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any onHandleIntent, so the manager exists for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a loading store is cancelled. A running or
        // pending builder is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isRunning() || store.isPending())) {
                store.state = PlaylistFileState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Do the requested action.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Checked even when a playlist came back, so a cancel that lands after the read still
            // discards the result. A builder left from an earlier expand counts too.
            if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Intent broadcastIntent = null;
            if (playlist != null) {
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                    // this playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field, which is why the assignment after expanding
            // uses the qualified name.
            Playlist currentPlaylist = Audio469708_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.id;
            // All four array ids are needed. 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // A null name still lets save be true. savePlaylist then reports ERROR_SAVING.
            if (!"".equals(fileName)) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    builder = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                    if (builder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Folder, owner class, expand policy and extra come from the loaded
                        // playlist. The arrays supply only the per-track values.
                        builder.folder = currentPlaylist.folder;
                        builder.ownerClassName = currentPlaylist.ownerClassName;
                        builder.expandPolicy = currentPlaylist.expandPolicy;
                        builder.extra = currentPlaylist.extra;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during build wins over any result.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = null;
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio469708_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs after the EXPANDED broadcast, so the persisted status then moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. A null current playlist ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /** Handles the <code>ACTION_CANCEL</code> intent and then delegates to super. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so it reaches work
                // already in progress on the worker thread.
                cancelled = true;
                if (store != null) store.state = PlaylistFileState.CANCELLED;
                if (builder != null) builder.cancel();
                // stopSelf without a start id stops the service even with intents still queued.
                // onDestroy then cancels store and builder.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
