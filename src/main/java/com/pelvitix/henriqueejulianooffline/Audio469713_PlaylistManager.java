/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file with an
 * optional age limit, expands the loaded playlist from string-array resources, and saves it to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the status helpers.
 * Each outcome is reported by a local broadcast carrying a file name, a playlist id or a status
 * name. The current playlist lives in a static field shared by all instances: a load or an expand
 * replaces it, an expand or a save reads it, and broadcasts carry only its id. Cancel intents are
 * acted on in onStartCommand on the main thread, which marks the running PlaylistFile or
 * PlaylistBuilder cancelled while onHandleIntent is still busy.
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

/*
 * An IntentService that loads, expands and saves playlists off the UI thread,
 * reporting the results through local broadcasts.
 */
public class Audio469713_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; other classes reach it through
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * the error and not-loaded broadcasts report its name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save; onStartCommand and onDestroy reach the file operation in
	 * progress through this field to cancel it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Replaced for each expand, so a cancel reaches only the most recent builder.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set by a cancel intent and never reset in this class, so every later load or expand handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_LOAD = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.action.CANCEL";
	
	/**
	 * Results go only through LocalBroadcastManager, so receivers must register there for these
	 * actions.
	 */
	private static final String BROADCAST_ERROR = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Extra keys are shared by request intents and result broadcasts; EXTRA_FILENAME appears in
	 * both.
	 */
	private static final String EXTRA_STATUS = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFIX = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.";
	
	/**
	 * Private preferences file; the one key written here is KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio469713_PlaylistManager() {
        super("Audio469713_PlaylistManager");
    }
    
    /**
     * Creates an intent for loading a playlist from the given file.
     * A max age of 0 skips the staleness check.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
		// The intent targets this class explicitly, so the action only picks the branch in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Audio469713_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Putting 0 explicitly overrides the one-day default that onHandleIntent applies when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the load is cancelled or failed, or the file is stale, not found or
     * unreadable. A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
        	try {
        		// now is read before the load, so the time the load takes does not count toward
        		// the file's age.
        		long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// A cancelled load returns null and leaves the status alone; the caller's own
				// cancellation check then decides the outcome.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// With maxAgeMilliSecs at 86,400,000 (one day), a file stamped 90,000,000 ms
				// before now is stale, and a timestamp later than now gives a negative age that is
				// also stale.
				long ageMillisecs = now - playlistFile.timestamp;
				if (maxAgeMilliSecs > 0) {
					if (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only after a successful read; the static loadedPlaylist is
				// set by the caller, not here.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}

	/**
	 * Reads what setStatus persisted, so any component with a context can see the status without
	 * binding; it returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Every call ends in one of two outcomes: SAVED with a saved broadcast, or ERROR_SAVING with
	 * an error broadcast. A null playlist, a null or empty file name, or an IOException from save
	 * all take the error path.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// SAVING is set before the write so that onDestroy leaves this PlaylistFile running
			// instead of marking it cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
	        	try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Keeps the field and the stored preference in step: the field feeds the broadcast extras, the
	 * preference feeds readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(KEY_STATUS, status);
	}
	
	private void broadcastSaved(String fileName) {
	    Intent localIntent = new Intent();
	    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    localIntent.putExtra(EXTRA_FILENAME, fileName);
	    broadcastManager.sendBroadcast(localIntent);
	}

	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = Audio469713_PlaylistManager.this.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();  
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				edit.commit();
			}
		}
	}

	/**
	 * The file name and id extras are optional, but the status extra is always added and carries
	 * the last value given to setStatus, which is why callers set the status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Each helper reads the stored status once, so it reflects the last setStatus of any instance,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result is sent through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other running or pending file operation is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status is.
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	@Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; each branch sets its status first so
        // pollers see the work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
		        String fileName = intent.getStringExtra(EXTRA_FILENAME);
		        // Defaults to one day
        		long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
		        // A null or empty file name skips loading entirely.
		        if (fileName != null && !"".equals(fileName)) {
                	Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
        			boolean loadCancelled = false;
			    	// Cancellation, a cancelled file or a cancelled expander all end in
			    	// CANCELLED_LOADING. Other failures send the not-loaded broadcast with the
			    	// current status.
			    	if (!cancelled &&
			    			(playlistFile == null || !playlistFile.isCancelled()) &&
			    			(playlistBuilder == null || !playlistBuilder.isCancelled())) {
	                    if (playlist != null) {
                            // Build a broadcast intent with the result
                            if (playlist != null) {
    	                        // Broadcast success
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast so that receivers
                                // can fetch the playlist with getLoadedPlaylist using the id they
                                // receive.
                                loadedPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, fileName);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
	                    } else {
	                    	// Broadcast failure
	                    	Intent localIntent = new Intent();
	                    	localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    	localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		            // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
	    		            // or ERROR_LOADING.
	    		            localIntent.putExtra(EXTRA_STATUS, status.name());
	    		            localIntent.putExtra(EXTRA_FILENAME, fileName);
	    		            broadcastManager.sendBroadcast(localIntent);
                    	}
                    } else {
	                    loadCancelled = true;
	                }
			    	if (loadCancelled) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(fileName, null);
                    }
            	} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		// Expanding needs a loaded playlist; without one it ends in ERROR_EXPANDING with
        		// neither a file name nor an id.
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
                if (loadedPlaylist != null) {
                	// The id is captured before building so that error broadcasts still name the
                	// playlist being expanded.
                	String loadedPlaylistId = loadedPlaylist.id;
                	// These default to 0; callers must set each one to a string-array resource id
                	// for getStringArray to read.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    		        // With a null file name this is still true when the extra is set, and
    		        // savePlaylist then ends in ERROR_SAVING.
    		        boolean savingAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, loadedPlaylist.id);
                		return;
                	} else if (loadedPlaylist != null) {
                		Resources res = this.getResources();
                		if (res != null) {
                			playlistBuilder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                    		if (playlistBuilder != null) {
                		        String[] files = res.getStringArray(filesResId);
		                        String[] titles = res.getStringArray(titlesResId);
		                        String[] descriptions = res.getStringArray(descriptionsResId);		                        
		                        String[] trackTypes = res.getStringArray(trackTypesResId);		                        
                				// The new playlist keeps the loaded one's id, name, folder, owner
                				// class, expand policy and extra; only the tracks come from the
                				// resources.
                				playlistBuilder.folder = loadedPlaylist.folder;
                				playlistBuilder.ownerClassName = loadedPlaylist.ownerClassName;
                				playlistBuilder.expandPolicy = loadedPlaylist.expandPolicy;
                				playlistBuilder.extra = loadedPlaylist.extra;
                				playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
                	// Cancellation is checked before the result, so a builder cancelled mid-build
                	// reports CANCELLED_EXPANDING even if build returned a playlist.
                	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, loadedPlaylistId);
                	} else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(playlist);
	                    // Build a broadcast intent with the result
	                    if (playlist != null) {
	                        Intent localIntent = new Intent();
	                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        loadedPlaylist = playlist;
	                		// Only the id goes into the intent; the playlist is kept in a static field
	                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(localIntent);
	                    }
	                    	
	                    // Saving runs after the expanded broadcast, uses the expanded playlist,
	                    // and sends its own saved or error broadcast.
	                    if (savingAfterExpanding) {
	                    	savePlaylist(playlist, fileName);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, loadedPlaylistId);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// SAVING is set before savePlaylist checks its arguments, so a missing playlist or
            	// file name goes from SAVING to ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever the static field holds, whether it came from a load, an expand or
            	// setLoadedPlaylist.
            	savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the superclass queues it, so a
		// cancel takes effect while another intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
