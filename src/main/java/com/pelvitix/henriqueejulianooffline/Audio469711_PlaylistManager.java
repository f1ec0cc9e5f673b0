/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Load reads a cached playlist file and, if it
 * is fresh enough, stores it in the static currentPlaylist. Expand rebuilds currentPlaylist from
 * four string-array resources and can then save it; save writes currentPlaylist to a file. Every
 * status change is also written to shared preferences, so other components can poll it through the
 * static status helpers without binding to the service. A cancel request is acted on in
 * onStartCommand, on the main thread, by flagging the running loader or expander.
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

public class Audio469711_PlaylistManager extends IntentService {

	
	private static final String ACTION_PREFIX = "com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.";
	public static String getActionPrefix() {		return ACTION_PREFIX;	}
	
	private static final String INTENT_ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String INTENT_ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String INTENT_ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String INTENT_ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; // FRESH only
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID"; // Optional
	static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS";

	static final String PREFS_NAME = "com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager";

	/**
	 * The status is stored under this key in the PREFS_NAME file as the enum's name; saveStatus
	 * writes it and readStatus reads it.
	 */
	private static final String PREF_STATUS_KEY = "STATUS";

	// Number of milliseconds in one day, used as the default max age
	// for cached playlist files. 1000 * 60 * 60 * 24
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance, which an IntentService stops once its queue is
	 * empty. A successful load or expand sets it, and save and expand read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * these objects while onHandleIntent uses them on the worker thread. loader holds the file of
	 * the latest load or save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A CANCEL intent sets this once and this class never resets it, so each later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;


	public Audio469711_PlaylistManager() {
		super("Audio469711_PlaylistManager");
	}

	/**
	 * Builds a LOAD request to pass to startService. A max age of 0 makes loadPlaylist skip the
	 * staleness check, so the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio469711_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore date
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or reading
	 * throws. If loader reports cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus stat;
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// started rather than after a slow read.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				stat = null;
				if (loader.isCancelled())
					return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long ageMillisecs = now - loader.timestamp;
				// Example with the one-day default: a timestamp 25 hours old gives an age of
				// 90,000,000 ms, which is above 86,400,000, so the result is STALE. A timestamp in
				// the future gives a negative age and is STALE too. A max age of 0 or less accepts
				// any age.
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// read the playlist from the file
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				// NOT_FOUND and ERROR_LOADING are applied after the try, so both catch paths share
				// one setStatus call; stat stays null on success.
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			if (stat != null)
				setStatus(stat);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS_KEY)) {
				String name = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				stat = PlaylistStatus.valueOf(name);
			}
		}
		return stat;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Returns true if the audio playlist is being expanded.*/
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the audio playlist is being loaded or expanded.*/
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	/** Returns true if the audio playlist is being saved or expanded.*/
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load file is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename; long maxAgeMillisecs; Playlist playlist;
		if (intent == null) return;
		action = intent.getAction();
		if (action == null) return;
		if (INTENT_ACTION_LOAD.equals(action)) {
			// LOADING is persisted before any work, so isLoadingOrExpanding reports true while the
			// file is read.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra falls back to one day; createLoadIntent always passes 0.
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// This is checked after loadPlaylist returns because a CANCEL can arrive on the
				// main thread during the read. It overrides any status that loadPlaylist set.
				if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
				// the open was cancelled.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist replaces currentPlaylist before the broadcast, so
					// receivers that call getCurrentPlaylist see it.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else { // error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if (INTENT_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = null;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			boolean autoSave;
			// Expanding builds on currentPlaylist, so an earlier load or expand must have
			// succeeded in this process first.
			if (currentPlaylist == null) { // nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);			
				broadcastError(null, null);
				return;
			}
			
			// The id is captured now because the expanded playlist replaces currentPlaylist below,
			// and the error broadcasts still need the original id.
			String playlistId = currentPlaylist.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns auto-save off. A null filename with
			// SAVE_AFTER_EXPANDING set still reaches savePlaylist, which then reports
			// ERROR_SAVING.
			autoSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder starts from the current playlist's id and name, and the fields
					// below carry over the rest of its settings.
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// copy folder, owner class, expand policy and extra from the current playlist 
						expander.folder = currentPlaylist.folder;
						expander.ownerClassName = currentPlaylist.ownerClassName;
						expander.expandPolicy = currentPlaylist.expandPolicy;
						expander.extra = currentPlaylist.extra;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is caught here even if a playlist
			// was returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Auto-save writes the expanded playlist, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (autoSave)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (INTENT_ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if no load or expand has set it, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (INTENT_ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Saves the given playlist to the given file, replacing any previous
	 * version if one exists.
	 * @param filename The filename to use. If null or empty, an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This reuses the loader field, so a CANCEL during the save marks this file object.
		// onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status, which the broadcasts read, in step with the persisted one, which
	 * the static helpers read.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		saveStatus(PREF_STATUS_KEY, stat);
	}

	private void saveStatus(String key, PlaylistStatus stat) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, stat.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows is sent.
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name, so setStatus must run before each
		// call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread as soon as CANCEL arrives, rather than waiting
				// behind the request in progress. The CANCEL intent is still queued by
				// super.onStartCommand, and onHandleIntent then ignores it.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
