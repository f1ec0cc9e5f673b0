/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and reports each
 * step through local broadcasts and through a status name kept in private SharedPreferences.
 * Clients start work with intents such as the one createLoadIntent builds, and poll progress with
 * readStatus and the is* helpers, which read the stored status rather than the instance field.
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time in queue order, while onStartCommand
 * handles CANCEL at once on arrival by setting flags that the queued handlers check after their
 * work. The static loadedPlaylist is the shared hand-off: the loaded and expanded broadcast
 * helpers and setLoadedPlaylist write it, and EXPAND and SAVE read it, so those actions need an
 * earlier successful load, expand or set.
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

public class Audio469709_PlaylistManager extends IntentService {
	/*
	 * Methods to call from clients
	 */
	static Intent createLoadIntent(Context context, String internalFile) {
		Intent intent = new Intent(
				"com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.LOAD",
				null, context, Audio469709_PlaylistManager.class);
		intent.putExtra(
				"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME",
				internalFile);
		intent.putExtra(
				"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no STATUS key has been written; otherwise the stored name must match a
	 * PlaylistStatus constant, since valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	/**
	 * Every action and broadcast string in this class starts with this prefix, and the preferences
	 * file name is the prefix without its trailing dot; the extra keys use a different prefix
	 * without the Audio469709 segment.
	 */
	public static String getPrefix() {
		return "com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.";
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist; // Assign statically, so that other services can get it without a broadcast.
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	/**
	 * Each of these helpers reads the preferences again, so it reflects the last status that
	 * setStatus committed, not a cached value.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Working variables
	private static Playlist loadedPlaylist; // Last loaded or expanded playlist
	/**
	 * Mirrors the stored status; broadcastPlaylistNotLoaded and broadcastError copy its name into
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Keep up with status
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile; // Currently used to load or save a playlist file.
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent; nothing here clears it during the life of this instance.
	 */
	private volatile boolean cancelled;

	// Objects for notifying our clients
	private LocalBroadcastManager broadcaster;

	// Called by the system to construct the service.
	public Audio469709_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio469709_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they rely on onCreate having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any playlist file work in progress unless it is being saved
		if (status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isPending()
					|| playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called by the system every time a client explicitly starts the service by calling startService().
	 * Called from a worker thread.
	 * @param intent Start service intent passed by the client.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.LOAD".equals(action)) {
				// Status is written before any work so that pollers see LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						android.text.format.DateUtils.DAY_IN_MILLIS); // 1 day
				// A null or empty filename fails at once; with a null name broadcastError leaves
				// out the FILENAME extra.
				if (filename != null && !"".equals(filename)) {
					// This call can be cancelled.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked only after loadPlaylist returns, so a cancel
					// overrides whatever status it set, even when a playlist was read.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled() )
							&& ((playlistExpander == null) || !playlistExpander.isCancelled() ) ) {

						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// A null result here means STALE, NOT_FOUND or ERROR_LOADING, and that
							// status name travels in the broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					} else { // Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static playlist left by an earlier load or expand, not on
				// any file named in the intent.
				Playlist playlist = loadedPlaylist;
				boolean saveAfterExpanding = false;

				if (playlist != null) {
					final String playlistId = playlist.id;
					// These ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that names no array, so an expand
					// intent must supply all four.
					final int filesResId = intent.getIntExtra(
							"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME");
					// A null filename still lets saveAfterExpanding be true; savePlaylist then reports
					// ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(
							"com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false) : false);

					Playlist expandedPlaylist = null;
					// This early exit covers a cancel that arrived before the builder existed.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();

							if (resources != null) {
								// The builder is kept in a field so that a CANCEL in
								// onStartCommand, or onDestroy, can reach it while it runs.
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (playlistExpander != null) {
									// Get arrays of strings from resources
									String[] itemFiles = resources.getStringArray(filesResId);
									String[] itemTitles = resources
											.getStringArray(titlesResId);
									String[] itemDescriptions = resources
											.getStringArray(descriptionsResId);
									String[] itemTrackTypes = resources
											.getStringArray(trackTypesResId);

									// The builder starts from id and name only, so these fields
									// must be copied or the expanded playlist loses them.
									playlistExpander.folder = playlist.folder; // Preserve asset folder
									playlistExpander.ownerClassName = playlist.ownerClassName; // Preserve owner screen
									playlistExpander.expandPolicy = playlist.expandPolicy; // Preserve expand policy
									playlistExpander.extra = playlist.extra; // Preserve extra
									expandedPlaylist = playlistExpander.addTracks(itemFiles, itemTitles,
											itemDescriptions, itemTrackTypes)
											.build();
								}
							}
						}
					}


					// A cancel that arrives during addTracks or build marks the expander cancelled,
					// and that takes priority over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}

					else {
						// On success the steps run in order: status EXPANDED, AudioService is
						// told, then the broadcast makes this the shared loadedPlaylist; an
						// optional save then moves status to SAVING and on to SAVED or
						// ERROR_SAVING.
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notify service only if expansion was successful
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist);

							// Save it to a Playlist file
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}

				} else {
					// Without a loaded playlist the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME");

				// A null loadedPlaylist or a null or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(loadedPlaylist, filename);

			} else if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel intents here instead of waiting for the queue
		if (intent != null) {
			String action = intent.getAction();
			// The service calls onStartCommand on the main thread as each intent arrives, before
			// it is queued, so a CANCEL reaches running work at once instead of waiting behind it.
			if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled  = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, which is why onHandleIntent must accept and
		// ignore it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Handle actions
	 */

	// Called by onHandleIntent() from each located action.
	private Playlist loadPlaylist(String internalFile, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load. Example: maxAge 86,400,000 ms and a file
				// stamped 90,000,000 ms earlier gives an age above the limit, so status is STALE
				// and null is returned; a stamp in the future gives a negative age and is also
				// STALE.
				final long currTimeMillisecs = System.currentTimeMillis();

				playlistFile.load(this, internalFile);
				if (!playlistFile.isCancelled() &&
						!playlistFile.hasFailed() ) {

					final long playlistFileAgeMillisecs = currTimeMillisecs - playlistFile.timestamp;

					// If a target max age was specified, check the playlist file and don't
					// start if it's too old or anomalous
					if (maxAgeMillisecs > 0 &&
							(playlistFileAgeMillisecs < 0 ||
									playlistFileAgeMillisecs > maxAgeMillisecs) ) {
						setStatus(PlaylistStatus.STALE);

						playlist = null;
					} else { // If it doesn't need to be refreshed
						// Not set as the loaded playlist here.
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					// A cancelled but not failed load leaves status at LOADING here;
					// onHandleIntent then sets CANCELLED_LOADING.
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String destinationFile) {
		if (playlist != null &&
				destinationFile != null && !"".equals(destinationFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field means onDestroy finds this save while status is SAVING and
			// leaves it alone.
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null) {
				try {
					playlistFile.save(this, destinationFile);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(destinationFile);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destinationFile, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destinationFile, null);
		}
	}

	/*
	 * Handle broadcasts
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcast helpers read this.status for their STATUS
		// extra.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The read playlist becomes the shared loadedPlaylist only here, after onHandleIntent has
		// ruled out a cancel.
		loadedPlaylist = playlist;
		intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS", this.status.name());
		intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS", this.status.name());
		// A null filename or id leaves the extra out instead of storing a null value.
		if (filename != null) {
			intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);

	}

	/*
	 * Write-to/read-from SharedPreferences methods
	 */
	private void writeStatus(String prefKey, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefKey, status.name());
				// commit writes synchronously on the worker thread, so the status is on disk
				// before the next step's broadcast goes out.
				prefsEditor.commit();
			}
		}
	}
}
