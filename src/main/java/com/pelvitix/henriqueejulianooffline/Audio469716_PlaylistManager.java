/*
 * Runs playlist loading, expanding and saving as queued background requests and reports each
 * outcome through local broadcasts. Callers start it with LOAD, EXPAND, SAVE or CANCEL intents;
 * onHandleIntent handles the first three one at a time on the worker thread, while CANCEL is acted
 * on in onStartCommand on the main thread so it can flag work already in progress. A load fills
 * the static cachedPlaylist, an expand rebuilds that cached playlist's tracks from resource arrays
 * and replaces it, and a save writes it to a file. Each status change goes into the volatile field
 * and is committed to shared preferences, where the static helpers read it from other components.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469716_PlaylistManager extends IntentService {
    /**
     * Used for both loads and saves; onStartCommand and onDestroy mark it cancelled from the main
     * thread while the worker thread is using it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared in this class, so any LOAD or EXPAND still handled
     * by the same service instance reports a cancelled result.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last written to preferences; broadcastError and the not-loaded broadcast
     * send its name, so it must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    private static final String ACTION_PREFIX = "com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.";
    /**
     * Applies only to a LOAD intent without the max-age extra; createLoadIntent always puts 0,
     * which turns the age check off.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    private static final String PREF_FILE_NAME = "com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Process-wide playlist shared with other classes through the static accessors; a successful
     * load or expand replaces it, and EXPAND and SAVE read it, so they depend on an earlier load
     * or setCachedPlaylist.
     */
    private static Playlist cachedPlaylist;

    public Audio469716_PlaylistManager() {
        super("Audio469716_PlaylistManager");
    }

    /**
     * The explicit max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent newLoadIntent = new Intent(ACTION_LOAD, null,
                context, Audio469716_PlaylistManager.class);
        newLoadIntent.putExtra(EXTRA_FILENAME, fileName);
        newLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return newLoadIntent;
    }

    /**
     * Returns the playlist only when the read succeeds and passes the age check; otherwise it
     * records the reason in the status and returns null for onHandleIntent to report. Example:
     * with maxAgeMillisecs 86400000 and a file timestamp 3600000 ms before the start, the age is
     * 3600000 and the file is read as FRESH; with a timestamp 90000000 ms back it is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long loadStartMillisecs = System.currentTimeMillis();
                loader.load(Audio469716_PlaylistManager.this, fileName);
                // A cancelled read without an exception leaves the status as the caller set it, a
                // failed one sets ERROR_LOADING; both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from the moment before loading began, so the time spent in
                    // load does not count toward it.
                    long ageMillisecs = loadStartMillisecs - loader.timestamp;
                    // A positive max age rejects files that are too old or dated in the future
                    if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation, caches it and broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, separate from other I/O errors, and prints
                // no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can query it
     * without a service instance; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        sharedPreferences = contextWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts SAVED, or sets ERROR_SAVING and broadcasts an error for a
     * null playlist, a null or empty file name, or an IOException. id is never assigned, so error
     * broadcasts from here carry only the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        String id = null;
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, id);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so CANCEL and onDestroy can reach it; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, id);
                }
            }
        }
    }

    /**
     * The in-memory field changes first and the stored copy right after, so a broadcast built once
     * this returns reports the same value readStatus gives.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent saveBroadcastIntent = new Intent();
        saveBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(saveBroadcastIntent);
    }

    private void writeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences statusPrefs;
        SharedPreferences.Editor statusWriter;
        statusPrefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            statusWriter = statusPrefs.edit();
            if (statusWriter != null) {
                statusWriter.putString(statusKey, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                statusWriter.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error kinds apart by this status extra, which is read from the field when
        // the broadcast is sent.
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorBroadcastIntent);
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * All three checks read the persisted status, so they answer from any component without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromPreference = readStatus(contextWrapper);
        return (statusFromPreference == PlaylistStatus.LOADING || statusFromPreference == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusFromPreference = readStatus(contextWrapper);
        return (statusFromPreference == PlaylistStatus.SAVING || statusFromPreference == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Has to run before any intent is handled, because every broadcast helper sends through
        // this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, the loader is writing the file and is left to finish; a load in progress
        // is marked cancelled instead.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one intent at a time; each LOAD, EXPAND and SAVE
     * ends with at least one broadcast, while CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked so isLoadingOrExpanding reports true as soon
                // as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; zero or a negative value means no limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Checked after loading because a CANCEL can arrive on the main thread at any
                // point during loadPlaylist. A cancellation wins over a playlist that was read,
                // which is then neither cached nor broadcast, although AudioService already
                // received it inside loadPlaylist.
                if ((cancelled) ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadBroadcastIntent = new Intent();
                        loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Cached before sending so receivers can fetch the playlist with
                        // getCachedPlaylist when the broadcast arrives.
                        cachedPlaylist = playlist;
                        loadBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadBroadcastIntent);
                    }
                } else {
                    Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
                    notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(notLoadedBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the cached playlist's tracks from four parallel string-array resources
                // named by the intent's id extras, keeping its id, name, folder, owner class,
                // expand policy and extra.
                setStatus(PlaylistStatus.EXPANDING);
                String groupId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveFileName = null;
                boolean saveAfterExpanding = false;

                final Playlist groupedPlaylist = cachedPlaylist;

                if (groupedPlaylist != null) {
                    groupId = groupedPlaylist.id;

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFileName = intent.getStringExtra(EXTRA_FILENAME);


                    // An empty save name turns saving off; a null name keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = ("".equals(saveFileName)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This catches only a CANCEL seen before building starts; one that arrives
                    // during addTracks is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, groupedPlaylist.id);
                        return;
                    } else if (groupedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(groupedPlaylist.id, groupedPlaylist.name);
                            if (expander != null) {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise, including for the default
                                // 0.
                                String[] fileNameArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descriptionArray = res.getStringArray(descriptionsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                expander.folder = groupedPlaylist.folder;
                                expander.ownerClassName = groupedPlaylist.ownerClassName;
                                expander.expandPolicy = groupedPlaylist.expandPolicy;
                                expander.extra = groupedPlaylist.extra;

                                playlist = expander.addTracks(fileNameArray, titleArray, descriptionArray, trackTypeArray).build();

                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, groupId);
                    return;
                }
                // AudioService hears of the new playlist before the cache is replaced and the
                // EXPANDED broadcast goes out.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandBroadcastIntent = new Intent();
                        expandBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        cachedPlaylist = playlist;
                        expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandBroadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast on the same worker thread, so SAVED or a
                    // save error follows it and the status moves on from EXPANDED to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, groupId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached when this intent is handled, which can be the result of
                // a load or expand queued before it.
                savePlaylist(cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }



    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach a load or
     * expand already running on the worker thread; super still queues the CANCEL intent, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != loader)
                    loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // stopSelf without a start id stops the service regardless of pending requests,
                // and onDestroy then cancels any loader or expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
