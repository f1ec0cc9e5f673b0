/*
 * Drives one playlist screen. onCreate wires the control strip and list, restores dialog state,
 * and either builds the playlist from resource arrays or asks the manager service for it. onStart
 * binds two services and registers four receivers, and onStop undoes both. The playlist field is
 * replaced on every loaded or expanded broadcast. onServiceConnected, syncServicePlaylist and
 * refreshAdapter reconcile it with the service's copy in whatever order they run. Track info flows
 * through dialog 3, whose preparation starts a background fetch, into shared fields that dialog 2
 * shows. Sound requests pass through permission steps keyed by pendingRequestCode.
 */
package com.pelvitix.henriqueejulianooffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitix.henriqueejulianooffline.Playlist.RepeatMode;
import com.pelvitix.henriqueejulianooffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist screen. It binds to AudioService for playback and to AudioCacheService for cached
 * copies, and follows both through local broadcasts. It asks Audio469713_PlaylistManager to load,
 * expand and save the playlist. Repeat and shuffle modes live in shared preferences and take
 * priority over the playlist's own modes.
 */
public class Audio469713 extends AndromoActivity
  implements View.OnClickListener, 
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 until onCreate replaces it with AppTitles.getDefaultTitleId().
	 */
	int titleId = -1;
  /**
   * Created in onCreate. saveListPosition and restoreListPosition read and store the first fully
   * visible row through it.
   */
  protected LinearLayoutManager layoutManager;
  
  /**
   * When true, whichever of onServiceConnected or refreshAdapter first has both a playlist and the
   * service plays track 0 and clears the flag.
   */
  private boolean autoPlayPending = false; // doing an autoplay?
  /**
   * Looked up in onCreate. Several methods call getAdapter() on it directly, so they rely on
   * onCreate having run.
   */
  protected RecyclerView recyclerView;
  
  private static boolean enabled = true;
  /**
   * Shared by all instances; isParentReachable passes this activity to it.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * All four receivers register and unregister through this one instance.
   */
  private LocalBroadcastManager broadcastManager; // broadcast manager

  /**
   * True when the resource arrays describe a list the manager must expand. It then selects manager
   * loads, the save in onStop and the reload in onRestart. It is kept across recreation under
   * PlaylistIsExpandable.
   */
  private boolean playlistExpandable;
  /**
   * The list shown on screen. After onServiceConnected adopts the service's copy, this is the same
   * object the service holds, so changes made through it reach the service directly.
   */
  private Playlist playlist;

  /**
   * Null whenever the menu lacks the refresh item; the animation helpers then defer through
   * startProgressPending.
   */
  private MenuItem refreshMenuItem;
  /**
   * Read by onCreateOptionsMenu to keep or remove the refresh item; it is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * Records a refresh animation asked for before the menu existed; it is saved across recreation.
   */
  private boolean startProgressPending;
  /**
   * True from the moment dialog 2 is filled until its OK button or a cancel clears it.
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  /**
   * These fields hold what dialog 2 shows. They are written just before showDialog(2) and saved in
   * onSaveInstanceState, so a recreated dialog shows the same text.
   */
  String title;
  String album;
  String artist;
  String year;
  String shoutcast;
  String description;
  /**
   * Vertical scroll of the dialog's scroll view, in pixels. It is reset to 0 for each new item and
   * applied after layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  
  // Context menu options
  private boolean showRingtoneOption = true;
  /**
   * These flags gate both the context-menu entries and their handling in onContextItemSelected.
   */
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  /**
   * Controls whether onCreateOptionsMenu keeps the share item in the action bar.
   */
  private boolean showShareAction = true;
  
  /**
   * Starting value until applyToolbarTheme resolves a color. With no palette color and no toolbar
   * theme it stays as is.
   */
  private int accentColor = -536870913;
  /**
   * Has the same starting value as accentColor until applyToolbarTheme runs from onCreate.
   */
  private int tintColor = -536870913;
	/**
	 * Holds the last colored swatch from onToolbarSwatchReady; it is set only when that swatch is
	 * not -1.
	 */
	private int toolbarColor;
  /**
   * Set by onServiceConnected and cleared by onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set before each bindService call to AudioService and cleared in onStop together with
   * serviceBound.
   */
  private boolean bindRequested = false;
  /**
   * Assigned only in onServiceConnected and cleared in onDestroy, so it can outlive the binding.
   * Code that uses it tests for null rather than serviceBound.
   */
  private AudioService audioService;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set true when the activity is retained for a configuration change, and false in onPause.
   */
  private boolean configChanging;
  private Toast toast = null;

  /**
   * Cached control views. seekBar and trackTitleView are dropped in onStop, and the setters look
   * views up again whenever they are null.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Cache service variables
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * Holds at most one sync, because startCacheSync cancels the previous task before creating the
   * next.
   */
  private CacheSyncTask cacheSyncTask;
  private AudioCacheApi pendingLoader;
  
	/**
	 * Last text given to setTrackTitle, kept even when the view was missing. It is compared with
	 * the no-track string and saved as StatusText.
	 */
	private String statusText;
  /**
   * -1 means no pending sound request. This field and pendingTrackIndex are always set and
   * cleared together.
   */
  private int pendingRequestCode = -1;
  /**
   * Playlist index for the pending sound request; -1 when there is none.
   */
  private int pendingTrackIndex = -1;
  
	/**
	 * Created with the activity, so posted runnables run on the main thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Item whose track info is being fetched. It is set before showDialog(3) and restored from
	 * GettingTrackInfo. clearTrackInfoRequest, showTrackInfo, the progress dialog's cancel and
	 * onDestroy clear it.
	 */
	private AudioItem pendingTrackItem; 
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it. The raw
	 * AsyncTask type lets either fetch task fit.
	 */
	AsyncTask trackInfoTask; 
	/**
	 * Inflated content of dialog 2, kept by onCreateDialog. It is null until that dialog is first
	 * created.
	 */
	private View trackInfoView; 
	
	/**
	 * Built in onCreate and posted by refreshPlayerState while the service is playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once, by
	 * onServiceConnected or refreshAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Declared volatile so a write from another thread is visible to the main thread. It is saved
	 * and restored under LastBad7Html.
	 */
	volatile String lastBadUrl;
  /**
   * Phase of the blink: true means the next tick shows the time.
   */
  private boolean statusTextVisible = false;

	/**
	 * Created once at field initialization, so the same connection object goes to bindService and
	 * unbindService.
	 */
	private ServiceConnection audioServiceConnection = createAudioServiceConnection();
	
	/**
	 * A single instance, because onStop must pass the very object given to bindService in onStart.
	 */
	private ServiceConnection cacheServiceConnection = createCacheServiceConnection();

	// Blinks the current time while playback is paused
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
      // Each tick flips the visibility. statusTextVisible starts false, so the first tick hides
      // the time.
      public final void run() {
        // Before the time view is first looked up, a tick does nothing and the phase does not
        // change.
        if (currentTimeView != null) {
          if (statusTextVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }
          statusTextVisible = !statusTextVisible;
        }
      }}
    );

	/**
	 * Builds the connection to AudioService. Once connected, it reconciles the service's playlist
	 * with this screen's and runs a pending autoplay.
	 */
	private ServiceConnection createAudioServiceConnection() {
    // Each call builds a new connection; only the one kept in the field is ever bound.
    return new ServiceConnection() { 

      @Override
	    public final void onServiceConnected(ComponentName componentName,
	                                         IBinder iBinder) {
	      // serviceRef.get() may yield null, which is why each later use checks audioService.
	      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
	      // The flag is set even when the reference came back null, so audioService is still
	      // checked below.
	      serviceBound = true;
	      // This runs before the playlist comparison below, so the controls first reflect the
	      // service as it was when binding completed.
	      refreshPlayerState();

        // Show status
        if (audioService != null && 
            isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
          if (statusBlinker != null) {
            statusBlinker.start();
          }
        }
        
	      // Without a playlist yet, the comparison and autoplay wait for the PLAYLIST_LOADED or
	      // PLAYLIST_EXPANDED broadcast, which runs refreshAdapter.
	      if (playlist != null && audioService != null) {
	        // Compare our playlist with the one in the service
	        Playlist playlistInService = audioService.getPlaylist();
	        // An empty service takes this screen's playlist. When the service already holds the
	        // same playlist, that copy replaces ours so the list shows its current index and
	        // state. A different playlist is left playing.
	        if (playlistInService == null || playlistInService.size() == 0) {
	          // Nothing in the audio service yet
	          audioService.setPlaylist(playlist);
	          audioService.startPosition = 0;
            audioService.setAutoPlay(false);
	        } else if (playlist.isSame(playlistInService)) {
	          // The lists are equivalent. Use the one from the service
	          playlist = playlistInService;
	          audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            // Reload the adapter
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlistInService);
            }
	        } // else: the service plays another playlist, leave it there
	        
          // autoPlayTrack wins over autoPlayPending. Both are cleared so the request fires once,
          // either here or in refreshAdapter, whichever first has both a playlist and the service.
          if (autoPlayTrack >= 0) {
            // playTrack runs on the adopted playlist, so the index refers to the service's own
            // copy when the lists matched.
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }
        
        // Set initial modes
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
      }
  
      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared; audioService keeps its last value.
        serviceBound = false;
      }
    };
  }
  
  private ServiceConnection createCacheServiceConnection() {
    return new ServiceConnection() { 

      @Override
	    public final void onServiceConnected(ComponentName componentName,
	                                         IBinder iBinder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
        cacheServiceBound = true;
  
        // switchTo runs before mergeAndDelete, so the merge happens with the shared file active.
        audioCacheService.switchTo("audio_cache.dat");
        audioCacheService.mergeAndDelete("Audio469713_cache.dat");
        // Starts a sync as soon as the cache service is reachable. The task itself does nothing
        // until a playlist exists as well.
        startCacheSync();
      }
  
      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
        // pendingLoader is dropped with the connection, while audioCacheService keeps its last
        // value, as audioService does.
        cacheServiceBound = false;
        pendingLoader = null;
      }
    };
  }
  
	/**
	 * Asks the playlist manager to read the saved JSON file, giving maxAgeMillis as the age limit.
	 * onCreate passes 0 when a track-info dialog or a pending fetch is being restored. The answer
	 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    // startService hands the request to Audio469713_PlaylistManager. The caller gets no result
    // here; the answer comes later as a broadcast.
    Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.action.LOAD", null,
              this, Audio469713_PlaylistManager.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", "Audio469713_playlist.json");
        // From onRestart and a plain onCreate the limit is maxPlaylistAge(), that is 86,400,000
        // ms.
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	/**
	 * Called when a fetch finishes. trackInfoTask and pendingTrackItem are cleared first, so the
	 * progress dialog's cancel handler no longer acts and onSaveInstanceState stops saving the
	 * pending item. The dialog swap is posted to handler so it runs on the thread the activity was
	 * created on.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
	  trackInfoTask = null;
	  pendingTrackItem = null;
    
    Runnable r = new Runnable() {
      public void run() {
        // Dialog 3 is removed inside the posted runnable, so the progress dialog disappears in the
        // same step that opens dialog 2.
        removeDialog(3);
        
        String shoutcast;
        // Compared by reference: only null or the exact object returned by DownloadResult.empty()
        // counts as no data.
        if (result == null || result == DownloadResult.empty()) {
          title = item.title;
          shoutcast = "";
        } else {
          // The platform line separator joins the title and the status lines.
          String lineSeparator = System.getProperty("line.separator");
          title = "";
          String songTitle = result.getSongTitle();
          // Example: item title "Radio One" and song title "Intro" give "Radio One", a blank line,
          // then "Intro".
          if (songTitle.length() > 0) {
            title += item.title + lineSeparator + lineSeparator + songTitle; 
          } else {
            title += item.title;
          }
          // Any non-zero serverStatus reads as online.
          String status = getString(result.serverStatus != 0 ? 
              R.string.metadata_status_online :
                R.string.metadata_status_offline);
          // Current and unique listener counts fill the two placeholders of
          // metadata_current_listeners in that order.
          String listeners = getString(R.string.metadata_current_listeners, 
              result.currentListeners, result.uniqueListeners);
          String peakListeners = getString(R.string.metadata_peak_listeners,
              result.peakListeners);
          String maxListeners = getString(R.string.metadata_max_listeners,
              result.maxListeners);
          String bitrate = getString(R.string.metadata_bitrate,
              result.bitrate);
            
          // The result has five lines: status, listeners, peak, max and bitrate, each from its own
          // string resource.
          shoutcast = status + lineSeparator +
                      listeners + lineSeparator +
                      peakListeners + lineSeparator +
                      maxListeners + lineSeparator +
                      bitrate;
        }
        // Audio469713.this is needed because the local variable shoutcast hides the field.
        Audio469713.this.shoutcast = shoutcast;
        // Artist, album and year are always blank on this path; only the title and server text
        // come from the download.
        artist = "";
        album = "";
        year = "";
        description = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;

        showDialog(2);
        isDifferentFromLastBad(item.uri);
      }
    };
  
    if (handler != null) {
      handler.post(r);
    }
  }
	/**
	 * Called by the track-info listeners and runnables, so a finished request no longer counts as
	 * pending.
	 */
	void clearTrackInfoRequest() {
	  trackInfoTask = null;
	  pendingTrackItem = null;
	}
	/**
	 * Makes the next dialog 2 open at the top.
	 */
	void resetTrackInfoScroll() {
	  trackInfoScrollY = 0;
	}
	/**
	 * One day in milliseconds, 86,400,000, used as the age limit when reloading a saved playlist.
	 */
	private static long maxPlaylistAge() {
		return DateUtils.DAY_IN_MILLIS;
	}
	/**
	 * The button is looked up on every call, so a missing view is simply skipped.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
	  final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
  		switch (shuffleMode) {
  		  // default sits with SEQUENTIAL, so any other mode is drawn as not shuffled.
  		  default:
  		  case SEQUENTIAL:
            // The icon is set again here because the SHUFFLE branch only retints whatever drawable
            // the button already has.
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            break;
              
          // SHUFFLE keeps the current icon and only tints it with the accent color.
          case SHUFFLE:
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
  		}
		}
	}

	/**
	 * Applies the mode to both the displayed playlist and the service's, then updates the button.
	 * It stores the mode under PLAYLIST_MODE, the key loadShuffleMode reads, and shows a toast
	 * when a message is given. Switching to SEQUENTIAL only sets the mode; nothing is reordered
	 * here.
	 */
	private void setShuffleMode(final ShuffleMode newShuffleMode,
	                            final String message) {
    // Update the mode in the playlist still displayed in the UI
    if (playlist != null) {
      // Each switch to SHUFFLE reshuffles, even if the list was already shuffled.
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Set the mode in the audio service
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    // When the service is not bound, there is no service playlist and this part is skipped.
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newShuffleMode;
      // When the service holds the same object as the screen, the shuffle above already reordered
      // it. hasSameOrder then holds and a second shuffle is skipped.
      if (newShuffleMode == ShuffleMode.SHUFFLE &&
             (playlist == null ||
             !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    
    // Update the button
    updateShuffleIndicator(newShuffleMode);

    // Save the mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString
          ("PLAYLIST_MODE", newShuffleMode.name());
        
        // commit() writes synchronously, so a getShuffleMode() right after this sees the new
        // value.
        editor.commit();
      }
    }
    
    // Show a message, if necessary
    if (message != null && message.length() > 0) {
      showToast(message);
    }
	}
	/**
	 * Looked up on every call, like the shuffle button.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
	  final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
  		// Update the button icon and color for the current mode
  		switch (repeatMode) {
  		  default:
  		  case OFF:
          // Any mode other than ONE_TRACK and ALL_TRACKS is drawn as OFF.
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
  		    
  		  // ONE_TRACK has its own icon and takes the accent tint.
  		  case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
  			// ALL_TRACKS reuses the OFF icon; only the accent tint tells them apart.
  			case ALL_TRACKS:
				  repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				  repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
  				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
  				break;
  		}
		}
	}
	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing.
	 * activity must be assigned before execute(), because doInBackground dereferences it without a
	 * check. doInBackground reads activity fields off the UI thread, and only onPostExecute
	 * touches the adapter.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

	  /**
	   * Set by startCacheSync just before execute. The task reaches the activity only through this
	   * field.
	   */
	  Audio469713 activity;
  	@Override
  	protected final Boolean doInBackground(Void... params) {
      // Update the playlist with any changes in cache status
      boolean playlistChanged = false;

      // When either is missing the task returns false and nothing is redrawn.
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Check each item of the playlist against the cache
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        
        // With the service present, the loop also corrects playback marks; the else branch checks
        // only files.
        if (activity.audioService != null) {
          // See if the current playlist is playing
          boolean inPlaylist = activity.playlist.isSame(activity.audioService
              .getPlaylist());
  
          // If playing, get the current track. Use an empty item
          // for comparing if not in the playlist.
          AudioItem currentItem = inPlaylist ?
      			  activity.audioService.getCurrentItem() :
			        		  AudioItem.empty();
  
          // Process each track
				  int count = activity.playlist.size();
          // The size is read once before the loop, so each pass walks the rows as they were when
          // the sync started.
          for (int ix = 0; ix < count; ix++) {
          	// Cancellation is checked once per item; onStop cancels the task.
          	if (isCancelled()) {
          		break;
          	}

          	AudioItem audioItem = activity.playlist.getItem(ix);
            if (audioItem == null) {
              continue;
            }
            
            String sourceUrl = audioItem.uri;
				    // isCurrentTrack only counts together with inPlaylist.
				    boolean isCurrentTrack = audioItem.matches(currentItem);
				    
				    // Rows unknown to the cache skip the file checks, but can still get a live
				    // state below when they are the current track.
				    if (activity.audioCacheService.containsItem(sourceUrl)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(sourceUrl);
              // pinned is tested first, so a pinned entry is only checked for its file and never
              // reaches the DOWNLOADED branch.
              if (cacheItem.pinned) {
                // Verify the cache file still exists
				        boolean fileExists = cacheEnabled &&
				        activity.audioCacheService != null &&
				        cacheItem.fileName != null &&
				        cacheItem.fileName.length() > 0;
				        
				        // Example: with caching disabled fileExists is already false, so every
				        // pinned entry is unpinned without touching the disk.
				        if (fileExists) {
                  // The cache service turns the stored file name into a path before the disk is
                  // checked.
                  String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                  fileExists = new File(cacheFilePath).exists();
                }
                
                // A downloaded flag with no file behind it is cleared.
                if (!fileExists) {
                  // Reset the cache entry
                  activity.audioCacheService.setPinned(sourceUrl, false);
                  playlistChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Verify the cache file still exists
                boolean fileExists = cacheEnabled &&
                activity.audioCacheService != null &&
                cacheItem.fileName != null &&
                cacheItem.fileName.length() > 0;
                
                if (fileExists) {
                  String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                  fileExists = new File(cacheFilePath).exists();
                }
                
                // A DOWNLOADED state becomes downloaded when the file exists and NONE when it does
                // not. Either way the list changes.
                if (fileExists) {
                  // The track is fully cached. Indicate that fact.
                  activity.audioCacheService.setPinned(sourceUrl, true);
                } else {
                  // Reset the cache entry
                  activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                }
                playlistChanged = true;
              }
              
              // The queue and playback checks apply to pinned and DOWNLOADED entries too, using
              // the state held by cacheItem.
              final CacheItem.CacheState state = cacheItem.state;

              // If downloads are active and the item is in the queue, 
              // queue a download request
              if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                // Queued items start only while the download queue preference is on, and never for
                // uncacheable items or live streams.
                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  // Queue a download
                  activity.audioCacheService.downloadFile(audioItem.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING ||
                         state == CacheItem.CacheState.STREAMING) {
                // See if it's not the current item
                if (!inPlaylist || !isCurrentTrack) {
                	// This track is no longer current
                	activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
			            // A PLAYING or STREAMING mark on any other track is reset to STOPPED, and
			            // continue skips the current-track update below.
			            playlistChanged = true;
                	continue;
                }
              }
				    }
            
				    // Only the current track of the playing playlist gets a live state. Neither
				    // playing nor paused leaves the entry as it is.
				    if (inPlaylist && isCurrentTrack) {
				    	// A playing service marks the entry STREAMING when isStreaming() is true,
				    	// and PLAYING otherwise.
				    	if (activity.audioService.isPlaying()) {
							  activity.audioCacheService.setStatus(sourceUrl, 
							      activity.audioService.isStreaming() ? 
								      		CacheItem.CacheState.STREAMING :
								      			CacheItem.CacheState.PLAYING);
							  playlistChanged = true;
				    	} else if (activity.audioService.isPaused()) {
							  // Paused marks the entry PAUSED whether it was streaming or not.
							  activity.audioCacheService.setStatus(sourceUrl, 
								      			CacheItem.CacheState.PAUSED);
							  playlistChanged = true;
				    	}
				    }
          }
        } else {
          // No audio service
				  int count = activity.playlist.size();
          // Without the service only the file checks run; playback marks are left untouched.
          for (int ix = 0; ix < count; ix++) {
          	// Cancellation is checked per item here as well, so onStop ends this loop early too.
          	if (isCancelled()) {
          		break;
          	}
          	
            AudioItem audioItem = activity.playlist.getItem(ix);
            if (audioItem == null) {
              continue;
            }

            String sourceUrl = audioItem.uri;
				    if (activity.audioCacheService.containsItem(sourceUrl)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(sourceUrl);
				    	if (cacheItem.pinned) {
				        // Verify the cache file still exists
						      boolean fileExists = cacheEnabled &&
                    activity.audioCacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0;
                    
                    if (fileExists) {
                      String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                      fileExists = new File(cacheFilePath).exists();
                    }
                    
		              if (!fileExists) {
		              	// Reset the cache entry
		              	activity.audioCacheService.setPinned(sourceUrl, false);
			              playlistChanged = true;
		              }
				    	} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Verify the cache file still exists
				    		boolean fileExists = cacheEnabled &&
                    activity.audioCacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0;
                    
                    if (fileExists) {
                      String cacheFilePath = activity.audioCacheService.getCacheFilePath(cacheItem.fileName);
                      fileExists = new File(cacheFilePath).exists();
                    }
                    
				      	if (fileExists) {
				      		// The track is fully cached. Indicate that fact.
				      		activity.audioCacheService.setPinned(sourceUrl, true);
				      	} else {
				      		// Reset the cache entry
				      		activity.audioCacheService.setStatus(sourceUrl, CacheItem.CacheState.NONE);
				      	}
			          playlistChanged = true;
				    	}
				    }
          }
        }
      }

      // true whenever any entry changed, so onPostExecute redraws the list.
      return Boolean.valueOf(playlistChanged);
  	}
  
  	@Override
  	protected final void onPostExecute(Boolean playlistChanged) {
			// Drops a result that arrives after cancel(true).
			if (isCancelled()) {
				return;
			}

			if (playlistChanged) {
        // Refresh list view
			  if (activity.recyclerView != null) {
			    // A full notifyDataSetChanged redraws every row, since the task does not record
			    // which rows changed.
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		      if (adapter != null) {
		        adapter.notifyDataSetChanged();
		      }
			  }
      }
  	}		

  	/**
  	 * Entries already changed stay changed, and a cancelled run does not redraw the list.
  	 */
  	@Override
  	protected final void onCancelled() {
  	}

  }
	/**
	 * Registered in onStart for the two SetRingtoneService results; both branches leave the screen
	 * as it is.
	 */
	public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if ("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET".equals
          (action)) {
        // Nothing to do
      } else if ("com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR".equals
           (action)) {
        // Nothing to do
      }
    }
  }
	/**
	 * Both LOADED and EXPANDED read the result from the static
	 * Audio469713_PlaylistManager.getLoadedPlaylist() rather than from the intent.
	 */
	public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
  
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      // alreadyInPlayer is computed before playlist is replaced, so it compares the service's list
      // with the one shown until now. It is also true when the service has no playlist at all.
      if ("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only give the playlist to the service if it isn't holding a different one
        boolean alreadyInPlayer = audioService != null && 
            (audioService.getPlaylist() == null || 
            audioService.getPlaylist().isSame(playlist));
        
        // Set up the playlist and config
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        // With no loaded playlist the LOADED branch changes nothing, not even the saved file.
        final Playlist curPlaylist = Audio469713_PlaylistManager.getLoadedPlaylist();
        if (curPlaylist != null) {
          // Repeat and shuffle from preferences override whatever the loaded file carried.
          playlist = curPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          // refreshAdapter also restores the scroll row, restarts the cache sync and runs any
          // pending autoplay.
          refreshAdapter();
          
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Only the loaded branch saves here; the expand request sets SAVE_AFTER_EXPANDING, so
          // the expanded branch does not.
          savePlaylist();

          // alreadyInPlayer can only be true with a non-null audioService, so no further check is
          // needed before these calls.
          if (alreadyInPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Refreshes the controls against the new playlist, which may now match the one the
          // service plays.
          refreshPlayerState();

          // Show status
          if (audioService != null &&
              isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
            if (statusBlinker != null) {
              statusBlinker.start();
            }
          }
        }
        
      } else if ("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or stale saved file falls back to expanding the playlist from the resource
        // arrays.
        expandPlaylist();
      } else if ("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Only give the playlist to the service if it isn't holding a different one
        boolean alreadyInPlayer = audioService != null && 
            (audioService.getPlaylist() == null || 
            audioService.getPlaylist().isSame(playlist));
        
        // Set up the playlist and config
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode =  getShuffleMode();
        // Unlike LOADED, this branch does not call refreshPlayerState or restart the blink.
        final Playlist curPlaylist = Audio469713_PlaylistManager.getLoadedPlaylist();
        if (curPlaylist != null) {
          playlist = curPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          syncServicePlaylist(playlist);
          
          refreshAdapter();
                  
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (alreadyInPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
         }
        
        // This and ERROR_EXPANDING both stop the refresh animation started by expandPlaylist.
        stopRefreshAnimation();
      } else if ("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.ERROR".equals(action)) {
        // A missing STATUS extra leaves the screen unchanged.
        String statusString = intent.getStringExtra
          ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf
              (statusString);
          
          // Handle any special errors
          switch (status) {
            case ERROR_EXPANDING:
              // Stop animating the refresh button
              stopRefreshAnimation();
              break;
              
            // Any other status leaves the screen as it is.
            default:
              break;
          }
        }
      }
    }
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Actions are compared with equals, so a null action matches no branch.
      String action = intent.getAction();

      // Every broadcast, ERROR included, is dropped while the service plays another playlist, so
      // that playlist's text and state do not reach this screen.
      if (!isPlayingThisPlaylist()) {
        // Not playing this playlist. Ignore.
        return;
      }

      if ("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.STATE");
        intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws NullPointerException when the STATE extra is missing and
        // IllegalArgumentException for an unknown name, so every sender must include a valid state
        // name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // While paused the current time blinks until another state stops it.
          case Paused:
            updatePlayPauseButtons(false);
            if (statusBlinker != null) {
              statusBlinker.start();
            }
            break;

          // Preparing resets the bar and the time to zero but shows the pause button, as playback
          // is about to begin.
          case Preparing:
            if (audioService != null) {
              setTrackTitle((audioService.getNowPlayingText()));          
            }
            updatePlayPauseButtons(true);
            stopStatusBlink();
            if (seekBar != null) {          
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
            
          case Stopped:
            // Reset the progress
            if (seekBar == null) {
              // onStop clears seekBar, so it is looked up again here.
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {          
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopStatusBlink();
            // The title is cleared unless it already shows the no-track text, which then stays
            // visible.
            if (statusText != null && !statusText.equals(
                getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
            
          // refreshPlayerState reads the duration and position again and posts the updater, which
          // then repeats every second.
          case Playing:
            refreshPlayerState();
            updatePlayPauseButtons(true);
            stopStatusBlink();
            break;

          default:
            break;
        }

        // Row icons depend on the playback state, so the list is redrawn after any state change.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is ignored while seekBar is not cached, for example after onStop until
        // refreshPlayerState looks it up again.
        if (seekBar != null) {
          int position = intent.getIntExtra
              ("com.pelvitix.henriqueejulianooffline.extra.SEEK_POSITION", 0);
          // The position uses the same scale as the maximum that refreshPlayerState sets from
          // getDuration().
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }

      } else if ("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra
              ("com.pelvitix.henriqueejulianooffline.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track message. Non-empty text arriving while stopped blanks the
        // title, unless the no-track message is already showing.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() ==
            AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          // Stopped, so clear the text
          text = "";
        }
        setTrackTitle(text);

      } else if ("com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do; the state change action updates the display

      } else if ("com.pelvitix.henriqueejulianooffline.broadcast.ERROR".equals(action)) {
        // A null message leaves the title as it is.
        String text = intent.getStringExtra
              ("com.pelvitix.henriqueejulianooffline.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The cache index has loaded (LOADED is the one action registered)
      startCacheSync();
    }
  }

  /**
   * Runs the CacheSyncTask again. The cache index loads and the playlist arrives in either order,
   * so both start it, and the last one finds both there.
   */
  private void startCacheSync() {
    // cancel(true) stops the old task's onPostExecute from running, so only the newest sync
    // redraws the list.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    // An AsyncTask can be executed only once, so every run needs a fresh instance.
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }
	/**
	 * Always returns "audio_event", which is "Audio" plus "_event", lower-cased.
	 */
	private static String getEventName() {

		StringBuilder sb = new StringBuilder();
		sb.append("Audio");
		// Event name is <activity>_event in lower case
		sb.append("_event");
		return sb.toString().toLowerCase();
	}
  
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    
    // Buttons are told apart by id; onCreate sets this activity as the listener of every control.
    int controlId = view.getId();
    // Play hands this screen's playlist to the service, replacing whatever it held. It starts the
    // current index, or 0 with no playlist. startService delivers the action even while the
    // activity is bound.
    if (controlId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        
        // Play the selected track
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // With no playlist, setPlaylist receives null and index 0 is requested.
        intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", 
                            (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE",
                            0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
      
    } else if (controlId == R.id.pause) {
      // Pause and stop go to the service even when it plays another playlist; only next and
      // previous check isPlayingThisPlaylist.
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);

      }
      
    } else if (controlId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);

      }

    } else if (controlId == R.id.next) {
      // When the service plays this playlist the command goes to it. Otherwise only the list
      // cursor moves and nothing starts playing.
      if (isPlayingThisPlaylist()) {
        // isPlayingThisPlaylist has already proved that audioService is not null.
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);        
      } else  if (playlist != null) {
        // Move to the next track in the playlist
        playlist.next(Playlist.AdvanceReason.MANUAL);
        
        // Without the service only the highlighted row changes, so the whole list is redrawn to
        // show it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (controlId == R.id.prev) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);        
      } else  if (playlist != null) {
        // Move to the previous track in the playlist
        playlist.previous();
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else if (controlId == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
      ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == ShuffleMode.SEQUENTIAL) {
        // Set the shuffle mode
        setShuffleMode(ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        // Set to non shuffle mode
        setShuffleMode(ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
        
    } else if (controlId == R.id.indicator_repeat) {
      RepeatMode repeatMode = getRepeatMode();
      // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
          break;
          
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
          break;
          
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
          break;

        // An unknown mode leaves repeat unchanged and shows no toast.
        default:
          break;
      }
    }
	}
	/**
	 * This named file holds REPEAT_MODE and PLAYLIST_MODE. The list position uses
	 * getPreferences(Context.MODE_PRIVATE), a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		String preferencesName = "com.pelvitix.henriqueejulianooffline.AudioActivity";
    return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
  }
	/**
	 * The stored preference wins. The playlist or service value is used only when getPrefs()
	 * returns null, because loadRepeatMode falls back to OFF when the key is missing.
	 */
	private RepeatMode getRepeatMode() {
    RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      mode = playlist != null ?
              playlist.repeatMode :
                (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF);
    }
    
    return mode;
  }
	/**
	 * Uses the same order as getRepeatMode: stored preference first, then playlist, then service,
	 * then SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
    ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      mode = playlist != null ?
              playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() :
                    ShuffleMode.SEQUENTIAL);
    }
    
    return mode;
  }
	private RepeatMode loadRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Stored values come from name(), so renaming an enum constant makes valueOf throw
      // IllegalArgumentException on the old value.
      mode = RepeatMode.valueOf(prefs.getString
          ("REPEAT_MODE", RepeatMode.OFF.name()));
      
    }
    return mode;
  }
	private ShuffleMode loadShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A missing key gives SEQUENTIAL, so this returns null only when getPrefs() does.
      shuffleMode = ShuffleMode.valueOf(prefs.getString
          ("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }
	/**
	 * The service is updated first, then the displayed playlist so its default matches, then the
	 * button, storage and toast.
	 */
	private void setRepeatMode(final RepeatMode newRepeatMode,
	                           final String message) {
    // Set the mode in the audio service
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }

    // Set the mode on the UI as well so that it's default is correct
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }
    
    // Update the button
    updateRepeatIndicator(newRepeatMode);

    
    // Save the mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString
          ("REPEAT_MODE", newRepeatMode.name());
        
        editor.commit();
      }
    }
    
    // Show a message, if necessary
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
	/**
	 * The same click listener receives every button, so callers switch on the button id.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener) {
      // Positive and negative buttons share clickListener; dismissing with back goes to
      // cancelListener instead.
      AlertDialog dialog = new AlertDialog.Builder
        (Audio469713.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
        setNegativeButton(android.R.string.cancel, clickListener).
        setOnCancelListener(cancelListener).create();
      dialog.show();
	}
	
	/**
	 * True for any non-null URI that differs from lastBadUrl; null never counts as new.
	 */
	private boolean isDifferentFromLastBad(String url) {
    return url != null && !url.equals(lastBadUrl);
	}
	/**
	 * Stores the pair, then asks the user before opening the system write-settings screen. The
	 * result comes back to onActivityResult under request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, 
				int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);

                // The package URI opens the settings page for one package; this name must equal
                // the app's package name.
                intent.setData(Uri.parse("package:" + 
                		"com.pelvitix.henriqueejulianooffline"));
                startActivityForResult(intent, 50);
                break;
                
              // Any answer but the positive button, and cancelling the dialog, clears the pending
              // pair so onActivityResult does not retry.
              case DialogInterface.BUTTON_NEGATIVE:
                // Cancelled.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
                
              default:
                // No action
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            // Cancelled.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // Before API 23 WRITE_SETTINGS is granted at install, and Settings.System.canWrite exists only
    // from API 23.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    
    return Settings.System.canWrite(this);
  }
	/**
	 * trackIndex is the playlist index of the chosen track. The
	 * sound type is encoded in requestCode: 1 is ringtone, 2 notification, 3 alarm, the same
	 * numbers as the context-menu groups. The pair is stored so it survives the permission
	 * round-trip.
	 */
	private void requestSetSound(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    
    // Writing the sound file needs external storage permission
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                  PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the user is asked first and the request then uses the stored
      // pendingRequestCode. The pair stays set until onRequestPermissionsResult clears it.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain to the user.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio469713.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                    
                  case DialogInterface.BUTTON_NEGATIVE:
                    // Cancelled.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                    
                  default:
                    // No action
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                // Cancelled.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        // The system's answer arrives in onRequestPermissionsResult under requestCode, which also
        // selects the sound type there.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);

      }
    } else {
      // No request needed. Just perform the action
      switch (requestCode) {
        // Permission is already held, so the action runs now and the pending pair is cleared
        // straight after.
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;

      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queuing several.
	 */
	private void showToast(String text) {
    // Null or empty text shows nothing, and the Toast is not created.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
	}
  /**
   * -1 means no palette color. The accent then comes from the toolbar theme's contrast color, or
   * keeps its previous value when the theme attribute does not resolve. tintColor derives from the
   * accent and colors the idle shuffle and repeat buttons.
   */
  private void applyToolbarTheme(int vibrantColor) {
    // A result of 0 is treated as no toolbar theme; then neither the contrast accent nor the
    // secondary tint is computed.
    int toolbarTheme = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);

    if (vibrantColor == -1) {
      // Apply the default
      if (toolbarTheme != 0) {
        // Find a color with contrast with the background
        accentColor = ThemeUtils.getContrastColor
            (ThemeUtils.getThemeAttributes(this, toolbarTheme));
      }
    } else {
      accentColor = vibrantColor;
    }
    
    // Tint color for the shuffle and repeat buttons
    tintColor = accentColor;
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getSecondaryColor
        (ThemeUtils.getThemeAttributes
        (this, toolbarTheme), accentColor);
    }
    
    // Play, pause, previous, next, the title and both time texts take the accent; only shuffle and
    // repeat take tintColor.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentColor,
          PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(tintColor,
          PorterDuff.Mode.SRC_IN);
    }
    
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(tintColor,
          PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }

  }

	/**
	 * index is a playlist position and ringtoneType a RingtoneManager type. The checks run in
	 * order: storage mounted, playlist present, valid index, not a live stream, then telephony.
	 * Each failure shows a toast and stops.
	 */
	private void setAsSound(int index, int ringtoneType) {
    boolean externalStorageMounted = isExternalStorageMounted();
    if (!externalStorageMounted) {
        // No use going on
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        return;
      }
    if (playlist == null) {
      Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    
    AudioItem item = playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_live_stream, 
              getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    
    // Ringtones can only be set on devices with telephony
    if (hasTelephony() || 
        ringtoneType != RingtoneManager.TYPE_RINGTONE) {           
        // The item travels as a Parcelable extra together with the playlist folder and the
        // RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);

    } else {
      // Reached only for TYPE_RINGTONE on a device without telephony.
      Toast.makeText(this,
        R.string.unable_to_set_ringtone_on_wifi,
        Toast.LENGTH_LONG).show();
      
    }
  }
  
	/**
	 * The view is cached on its first lookup. While the layout lacks time_total, the text is
	 * dropped.
	 */
	private void setTotalTimeText(String text) {
	  if (totalTimeView == null) {
	    totalTimeView = (TextView)findViewById(R.id.time_total);
	  }
	  if (totalTimeView != null) {
		  totalTimeView.setText(text);
	  }
	}
	/**
	 * The playlist's current index moves even when no item or service is available. The item is
	 * read through the adapter, so index is an adapter position. If not yet bound, the play intent
	 * also binds the service.
	 */
	private void playTrack(int index) {

    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    
    // Get the audio item selected
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // Only refreshAdapter installs an adapter, always a PlaylistAdapter. Before one exists the
    // request ends here, after moving the index.
    AudioItem item = adapter != null ?
            adapter.getItem(index) : 
            null;
    
    if (item == null || audioService == null) {
      return;
    }
    
    // The service always receives this screen's playlist here, replacing any other list it was
    // playing.
    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setAutoPlay(false);
    
    // This intent is also used for the bind below, so it names the service's own class.
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    
    intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", index);
    
    // Start playing
    this.startService(intent);
    
    // Cleared so the next setTrackTitle looks the view up again.
    trackTitleView = null;

    // bindRequested keeps onStart from binding a second time while this bind is pending.
    if (!serviceBound) {
      bindRequested = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);    
    } else {
      // Already bound. Update now.
      refreshPlayerState();
    }
    
  }

	/**
	 * Looked up lazily; the blinker and the progress updater use the same cached view.
	 */
	private void setCurrentTimeText(String text) {
	  if (currentTimeView == null) {
	    currentTimeView = (TextView)findViewById(R.id.time_current);
	  }
	  if (currentTimeView != null) {
		  currentTimeView.setText(text);
	  }
	}
	private String getSoundTypeName(int ringtoneType) {
    int id;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
        
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
        
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
        
      default:
        // Only the three RingtoneManager types used by setAsSound are valid; anything else throws.
        throw new IllegalArgumentException("Invalid type: " +
            String.valueOf(ringtoneType));
    }
    
    // Example: TYPE_ALARM gives the alarm_sound text, which the storage and live-stream toasts
    // insert.
    return getString(id);
  }
	/**
	 * statusText is stored even when the view is missing, since several callers compare it with
	 * the no-track text.
	 */
	private void setTrackTitle(String text) {
	  statusText = text;
	  if (trackTitleView == null) {
	    trackTitleView = (TextView)findViewById(R.id.track_title);
	  }
	  if (trackTitleView != null) {
	    trackTitleView.setText(text);
	  }
	}
	/**
	 * The pause button shows only while this playlist is playing; otherwise the play button shows.
	 * With both views present, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
	  // Show the pause button only while this playlist is playing
	  boolean showPause = playing && isPlayingThisPlaylist();
	  // Both buttons are cached on first lookup, and each is handled only when found.
	  if (playButton == null) {
	    playButton = (ImageButton)findViewById(R.id.play);
	  }
	  if (playButton != null) {
	    if (showPause) {
	      playButton.setVisibility(View.GONE);
	    } else {
	      playButton.setVisibility(View.VISIBLE);
	    }
	  }
	  if (pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(R.id.pause);
	  }
	  if (pauseButton != null) {
	    if (showPause) {
	      pauseButton.setVisibility(View.VISIBLE);
	      return;
	    }
	    pauseButton.setVisibility(View.GONE);
	  }
	}
	/**
	 * Looks the seek bar up on every call because onStop clears it. While the service plays this
	 * playlist the controls mirror it; otherwise everything resets to idle with the no-track
	 * title.
	 */
	private void refreshPlayerState() {
	  seekBar = (SeekBar)findViewById(R.id.seekbar);
	  if (seekBar == null) {
	    return;
	  }
	  // audioService is tested here because isPlayingThisPlaylist alone does not keep the later
	  // calls from being reached with a null service.
	  if (audioService != null && isPlayingThisPlaylist()) {
	    seekBar.setEnabled(true);
	    if (audioService.isPrepared()) {
	      seekBar.setMax(audioService.getDuration());
	      // The title is replaced only when unset or showing no-track, so an error text set by a
	      // broadcast stays.
	      if (trackTitleView == null || statusText == null ||
	          statusText.equals(getString(R.string.no_track))) {
	        setTrackTitle(audioService.getNowPlayingText());
	      }
	      int position = audioService.getCurrentPosition();
	      // -1 means no position yet, so the bar and text fall back to 0 and "0:00". The duration
	      // follows the same rule.
	      if (position != -1) {
	        seekBar.setProgress(position);
	        setCurrentTimeText(TimeFormat.format(position));
	      } else {
	        seekBar.setProgress(0);
	        setCurrentTimeText("0:00");
	      }
	      int duration = audioService.getDuration();
	      setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
	      if (audioService.isPlaying()) {
	        // The updater reposts itself every 1000 ms while playing.
	        seekBar.postDelayed(progressUpdater, 1000L);
	      }
	    } else {
	      seekBar.setProgress(0);
	    }
	    // A new listener replaces the previous one on each refresh. A user drag seeks the service
	    // only while it plays this playlist, but the time text follows the drag either way.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	      @Override
	      public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	        if (fromUser && audioService != null) {
	          if (isPlayingThisPlaylist()) {
	            audioService.seekTo(progress);
	          }
	          setCurrentTimeText(TimeFormat.format(progress));
	        }
	      }

	      @Override
	      public final void onStartTrackingTouch(SeekBar bar) {}

	      @Override
	      public final void onStopTrackingTouch(SeekBar bar) {}
	    });
	    // audioService is non-null on this branch, as checked above.
	    updatePlayPauseButtons(audioService.isPlaying());
	    return;
	  }
	  // Idle state: the bar is disabled and zeroed, play is shown, and blinking stops so the time
	  // stays visible.
	  seekBar.setEnabled(false);
	  seekBar.setProgress(0);
	  updatePlayPauseButtons(false);
	  setCurrentTimeText("0:00");
	  setTotalTimeText("0:00");
	  setTrackTitle(getString(R.string.no_track));
	  stopStatusBlink();
	  // Rows are redrawn so they show the idle state.
	  RecyclerView.Adapter adapter = recyclerView.getAdapter();
	  if (adapter != null) {
	    adapter.notifyDataSetChanged();
	  }
	}
	/**
	 * Hands newPlaylist to the service unless the service holds an unrelated playlist. If the
	 * service has the same playlist in another order, its current track is carried over, and the
	 * playback state is copied so the list shows what is playing. If the service has no playlist,
	 * newPlaylist is handed over as is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
	  // Nothing happens without a service or a new playlist, so neither copy is touched then.
	  if (audioService != null && newPlaylist != null) {
	    Playlist servicePlaylist = audioService.getPlaylist();
	    if (servicePlaylist != null) {
	      Playlist.prepareCompare();
	      // This compares against the playlist field, not newPlaylist. Both callers assign the
	      // field to newPlaylist before calling, so the two are the same object there.
	      if (!servicePlaylist.isIdenticalTo(playlist)) {
	        if (!servicePlaylist.isSame(newPlaylist)) {
	          return;
	        }
	        // Same playlist in a different order. Keep the current track.
	        int index = servicePlaylist.getCurrentIndex();
	        // The service's own index is kept only while it still points at the item the service
	        // is playing. Otherwise the item is looked up in newPlaylist, first as an item and
	        // then by URI. -1 means not found, and an invalid index leaves newPlaylist's current
	        // index unchanged.
	        if (index == -1 ||
	            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
	          AudioItem current = audioService.getCurrentItem();
	          if (current != null) {
	            index = newPlaylist.indexOf(current);
	            if (index == -1) {
	              // Locate by source
	              index = newPlaylist.indexOfUri(current.uri);
	            }
	          } else {
	            index = -1;
	          }
	        }
	        if (newPlaylist.isValidIndex(index)) {
	          newPlaylist.setCurrentIndex(index);
	        }
	      }
	      // The state is copied whenever the service has a playlist, including when it is
	      // identical to this one.
	      newPlaylist.playerState = audioService.getState();
	    }
	    audioService.setPlaylist(newPlaylist);
	    audioService.startPosition = 0;
	  }
	}
  @Override
  public void onActivityResult(int requestCode, int resultCode, 
                                  Intent data) {
    // 50 is the request code used to open the write-settings screen in
    // requestWriteSettingsPermission. The result code is not used; the permission is checked
    // afresh, and the stored request is repeated only if both pending values are set.
    if (requestCode == 50) {
      // Requesting permission to change settings. See if we can now.
      if (canWriteSettings()) {
        // Yes we can. Repeat the last request
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestSetSound(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        // No we still can't. Stop.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    // super is called for every request code, including 50.
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public final void onCreateRowContextMenu(ContextMenu menu, int index) {
    // The group id is the action and the item id is the row index; onContextItemSelected decodes
    // them the same way. Group 6 is track info, 1 ringtone (only with telephony), 2 notification,
    // 3 alarm and 4 share.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row's item exists; the other entries are added even
        // for a null item.
        menu.add(6, index, Menu.NONE,
                R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

        
      // Show the menu items that make sense
      if (showRingtoneOption && hasTelephony()) {
        // The ringtone entry needs both its flag and telephony; notification and alarm need only
        // their flags.
        menu.add(1, index, Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }
      
      if (showNotificationOption) {
        menu.add(2, index, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }

      if (showAlarmOption) {
        menu.add(3, index, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }

      if (showShareOption) {
        menu.add(4, index, Menu.NONE,
            R.string.audio_context_menu_share);
        
      }
    }
	}

  @Override
  protected String getActivityTitleForAnalytics() {
		
    // Replaces the base title-based name with this screen's fixed title resource.
    return getString(R.string.Audio469713_activity_title);
  }
  @Override
  protected String getActivityTypeForAnalytics() {
		
		// A fixed type name instead of the class's simple name used by the base class.
		return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
  @Override
  protected boolean isParentReachable() {
  	// The theme string goes to ActivityHelper as given; the answer comes from the
  	// activity_000_classes names returned by getParentClassNamesArray.
  	return activityHelper.isParentReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
	  return true;
	}
  private static boolean isExternalStorageMounted() {
	    // Only MEDIA_MOUNTED counts, so storage mounted read-only makes setAsSound stop with its
	    // toast.
	    return Environment.MEDIA_MOUNTED.equals(Environment
	        .getExternalStorageState());
	}
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int id = item.getItemId();
    
    // Always answers with the no-current-track toast.
    if (id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
     
    } else if (id == R.id.refresh) {
      // Save scroll position for current track
      saveListPosition();
      
      // saveListPosition has already run, so refreshAdapter can scroll back to that row when the
      // expanded list arrives.
      expandPlaylist();

      getEventName();
  		getActivityTitleForAnalytics();
		
      result = true;
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        result = true;
      }
      
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        result = true;
      }

    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      
    } else if (id == R.id.shuffle_mode_off) {
      // Returning false lets the superclass see the shuffle selections as well.
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      result = false;
      
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      result = false;
      
    } else if (id == R.id.share) {
      // Share what's playing
      String nowPlayingText = "";
      // The service's track is shared first, even when it belongs to another playlist. Next comes
      // this list's current item, and the app title as a last resort.
      if (audioService != null &&
          audioService.isPrepared()) {
        // Get the current playing title
        String trackTitle = audioService.getNowPlayingText();
        if (trackTitle != null &&
            trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track))) {
          // We have something playing. Build the text.
          nowPlayingText = getString(R.string.listening_to, trackTitle);
        }
        
        // Add in the track URL
        AudioItem currentItem = audioService.getCurrentItem();
        // The URL is appended only when hasShareableUrl is true, after a space when a title came
        // first.
        if (currentItem != null && currentItem.hasShareableUrl()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += currentItem.uri;
        }
        
      } else if (playlist != null &&
                 playlist.getCurrentIndex() != -1) {
        // buildNowPlayingText already wraps its result in listening_to; an empty result falls
        // through to the default below.
        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
      }

      // Use the default text if there is nothing to share
      if (nowPlayingText.length() == 0) {
        // The default names the app through titleId, which onCreate has set.
        nowPlayingText = getString(R.string.listening_to,
                                      AppTitles.getTitle(this, titleId));
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
      // ACTION_SEND is sent without a chooser, so the system picks or asks which app receives the
      // text.
      startActivity(sendIntent);
      result = true;

    } else if (id == R.id.stop) {
      // Behaves like the stop button, but the menu item counts as handled even without a service.
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);        

      }
      result = true;
    }
    
    // Unhandled items and the two shuffle entries go to the base class, which handles Up.
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Installs a playlist built from the path and current modes as the manager's current one before
   * starting the expand. The PLAYLIST_EXPANDED handler then reads the result through
   * getLoadedPlaylist(). SAVE_AFTER_EXPANDING rewrites the same JSON file that
   * loadPlaylistWithMaxAge reads. The refresh animation runs until PLAYLIST_EXPANDED or
   * ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    // Expand and re-read
    Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Audio469713_PlaylistManager.class);

    // This local hides the field; the field itself changes only when the EXPANDED broadcast
    // arrives.
    Playlist playlist;
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio469713/playlist_4";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = Audio469713.this.getClass().getName();
    playlist = builder.build();
    // The manager receives the playlist through this static setter, not through the intent.
    Audio469713_PlaylistManager.setLoadedPlaylist(playlist);
    intent.putExtra
      ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID",
       R.array.Audio469713_track_files);
    intent.putExtra
      ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID",
       R.array.Audio469713_track_titles);
    intent.putExtra
      ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
       R.array.Audio469713_track_descriptions);
    intent.putExtra
      ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
       R.array.Audio469713_track_types); 
    intent.putExtra
      ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME",
       "Audio469713_playlist.json");
    intent.putExtra
      ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The four array resources name the track files, titles, descriptions and types that the
    // manager expands.
    startService(intent);

    // Animate the refresh button
    startRefreshAnimation();
  }
  @Override
  public void onPause() {
  	super.onPause();
  	
		// Save scroll position
		saveListPosition();
    // Cleared on every pause, so it stays true only from a retain for a configuration change until
    // the next pause.
    configChanging = false;

  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
  	super.onPrepareDialog(id, dialog);
  	
	  // Runs before every showDialog, including re-shows after recreation, so the text always
	  // comes from the fields at that moment.
	  switch(id) {
      default:
		    break;
		    
      // Dialog 2 shows the stored track-info fields. A section with empty text is hidden together
      // with its heading and divider.
      case 2:
        if (showingTrackInfo &&
            trackInfoView != null) {
          // Fill in the dialog fields
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty or null title shows track_has_no_title instead of hiding the section.
            textView.setText(title != null && title.length() > 0 ?
                            title :
                              getString(R.string.track_has_no_title));
          }
          
          // Artist, album, year, shoutcast and description each follow the same show-or-hide
          // pattern, keyed on non-empty text.
          View headerView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (artist != null && artist.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(artist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          headerView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (album != null && album.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(album);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          headerView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (year != null && year.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(year);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          headerView = 
                    trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = 
                    trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
          if (shoutcast != null && 
              shoutcast.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(shoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          headerView = 
                    trackInfoView.findViewById(R.id.description_heading);
          lineView = 
                    trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
          if (description != null && 
                    description.length() > 0) {
            if (headerView != null) {
              headerView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(description);
              textView.setVisibility(View.VISIBLE);
              // Posted so the saved offset is applied after the text has been laid out.
              final ScrollView scrollView = 
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Only the description branch restores the scroll offset; with no description the
                // saved offset is not applied.
                scrollView.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
              }
            }
          } else {
            if (headerView != null) {
              headerView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      
      // Dialog 3 is the progress dialog; preparing it starts the fetch for pendingTrackItem.
      case 3:
        // Read once. The branches below set pendingTrackItem back to the same item for the fetch.
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // Live stream: read the server status in the background
            if (isDifferentFromLastBad(item.uri)) {
              // Reassigned to the same item, so it remains pending while the download runs.
              pendingTrackItem = item;
              Downloader.DownloadListener listener = new TrackInfoDownloadListener(this, item);
              
              Downloader task = new Downloader(listener);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
              break;
            }
            
            // A URL that failed last time is not fetched again; the dialog opens with no server
            // data.
            showTrackInfo(item, DownloadResult.empty());
            break;
          }

          // Read the file metadata in the background
          pendingTrackItem = item;
          // The same listener serves asset and non-asset items; only the task that feeds it
          // differs.
          TrackInfoListener trackListener = new TrackInfoLoadedListener(this, item);

          if (item.isAsset()) {
            AssetTrackInfoTask task = new AssetTrackInfoTask(trackListener);
            trackInfoTask = task;
            try {
              String uri = item.uri;
              // A restored dialog can come before the list; the list's folder is then its name.
              String folder = playlist != null ? playlist.folder : "Audio469713/playlist_4";
              // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3". A null or empty folder
              // uses the uri alone.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              // openFd works only for assets stored uncompressed; any IOException, including that
              // case, leads to the empty-result path below.
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                // The request is cleared before posting, so the runnable opens dialog 2 with only
                // the item's fields.
                handler.post(new TrackInfoEmptyRunnable(this, item));
              }
            }
            break;
          }

          // Items that are neither live streams nor assets are read from their URI by
          // TrackInfoFetchTask.
          TrackInfoFetchTask task = new TrackInfoFetchTask(trackListener);
          trackInfoTask = task;
          task.execute(new String[] { item.uri });
        } else if (handler != null) {
          // With no pending item, for example a dialog 3 restored without GettingTrackInfo, the
          // failure runnable is posted instead.
          handler.post(new TrackInfoFailedRunnable(this));
        }
        break;
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    
    // Fix up the shuffle menu
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    // Checks the radio entry matching the current modes each time the menu is shown.
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        // SEQUENTIAL checks the off entry; any other mode checks the on entry.
        int checkedItemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                              R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
          
        menuItem = subMenu.findItem(checkedItemId);
        if (menuItem != null) {
          // Found the item. Turn it on.
          menuItem.setChecked(true);
        }
      }
    }
    
    // Fix up the repeat menu
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int checkedItemId;
        
        // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry, matching the button
        // icon.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          default:
          case OFF:
            checkedItemId = R.id.repeat_mode_off;
            break;
            
          case ONE_TRACK:
            checkedItemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            checkedItemId = R.id.repeat_mode_all;
            break;
          
        }
          
        menuItem = subMenu.findItem(checkedItemId);
        if (menuItem != null) {
          // Found the item. Turn it on.
          menuItem.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, 
                                         String[] permissions,
                                         int[] grantResults) {
    // Codes 1, 2 and 3 are the ones requestSetSound passes to requestPermissions, and
    // pendingTrackIndex holds the track index saved there. Every result, granted or not, clears
    // the pending pair afterwards.
    switch (requestCode) {
      case 1:
        // An empty grantResults, which can arrive when the request is interrupted, is treated as a
        // denial.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Set the ringtone
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Set the notification
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Set the alarm
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, 
            grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Only expandable playlists reload here. EXPANDED re-expands and SAVED reloads within the
    // one-day limit; other statuses leave the list as it is.
    if (playlistExpandable) {
	    AdManager.refresh();

      // Any status other than EXPANDED and SAVED leaves the list unchanged.
      PlaylistStatus status = Audio469713_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Expand and re-read
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Read the saved playlist
        loadPlaylistWithMaxAge(maxPlaylistAge());
      }
    }

  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public void onResume() {
    super.onResume();
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the coming destroy as a configuration change, before the base class returns its value.
    configChanging = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
	@Override
	public void onSaveInstanceState(Bundle bundle) {
  	super.onSaveInstanceState(bundle);
    
    // Saved only while a fetch is pending. A restored dialog 3 then runs onPrepareDialog, which
    // starts the fetch again for this item.
    if (pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
		
		// These keys must match those read back in onCreate, including this spelling.
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
        trackInfoView != null) {
  		  // Get the scroll position for the track info dialog
	      View scrollView = trackInfoView.findViewById(R.id.scrollview);
        // The scroll offset is read from the live dialog. TrackInfoScrollY is written only while
        // the dialog shows, and onCreate defaults it to 0.
        if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
      // The text fields are saved whether or not the dialog is showing.
      bundle.putString("TrackInfoTitle", title);
      bundle.putString("TrackInfoAlbum", album);
      bundle.putString("TrackInfoArtist", artist);
      bundle.putString("TrackInfoYear", year);
      bundle.putString("TrackInfoShoutcast", shoutcast);
      bundle.putString("TrackInfoDescription", description);
      
      // Together with NeedRefreshAction, this lets onCreateOptionsMenu rebuild the refresh item
      // and its animation after recreation.
      bundle.putBoolean("StartProgressWhenActionReady",
                            startProgressPending);
      bundle.putBoolean("NeedRefreshAction",
                            needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable",
      						playlistExpandable);
      bundle.putString("StatusText",
      		statusText);
  }
  @Override
  public void onStart() {
    super.onStart();

    // The player type is read on every start, before the service is bound.
    playerType = PodcastPreferences.getPlayerType(this);
  	
    // bindRequested covers the gap between bindService and onServiceConnected, so no second bind
    // is issued.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // The START action travels with the bind; binding alone does not deliver an action to the
      // service's onStartCommand.
      Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.START", null, this, 
                                  AudioService.class);
      intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE",
                                0);
      bindService(intent, audioServiceConnection, 
                      Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start, without a flag, and unbound in every onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Started as well, so downloads still finish into the cache index after this screen unbinds
    startService(new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.START", null, this, AudioCacheService.class));
    
    // Listen for Audio service state/position updates
    if (audioServiceReceiver == null) {
      // Receivers go through LocalBroadcastManager, so only broadcasts from this process arrive.
      // Each is registered once and stays until onStop unregisters it.
      IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      AudioServiceReceiver r = new AudioServiceReceiver();
      audioServiceReceiver = r;
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(r, filter);
      }
    }

    // Listen for set ringtone actions
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter
        ("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      SetRingtoneReceiver r = new SetRingtoneReceiver();
      setRingtoneReceiver = r;
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(r, filter);
      }
    }

    // Listen for playlist manager notices
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      PlaylistManagerReceiver r = new PlaylistManagerReceiver();
      playlistManagerReceiver = r;
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(r, filter);
      }
    }

    // Listen for the cache index loading
    if (audioCacheServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
    }
    
	  // Resets or refreshes the controls at once; onServiceConnected refreshes them again once
	  // bound.
	  refreshPlayerState();
  }
  @Override
  public void onStop() {
    super.onStop();
    
    // Make sure the playlist is saved
    if (playlistExpandable &&
        !Audio469713_PlaylistManager.isSavingOrExpanding(this)) {
      // Skipped while the manager is saving or expanding, since an expand already saves when done.
      savePlaylist();
    }
    
    if (cacheSyncTask != null) {
      // cancel(true) interrupts the sync, and its onPostExecute is then not delivered.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbound every time, matching the unconditional bind in onStart.
    unbindService(cacheServiceConnection);
    
    // A bind still in flight is released too; onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // onServiceConnected starts it again while paused
    stopStatusBlink();

    // Events
    if (audioServiceReceiver != null) {
      // Each receiver is unregistered and its field cleared, so the next onStart registers a fresh
      // one.
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    
    // Clear the cached views
    trackTitleView = null;
    // Cached views are dropped and looked up again after a restart.
    seekBar = null;
    
    // Ensure the animation stops when it isn't visible
    stopRefreshAnimation();
  }
	@Override
	protected void onToolbarSwatchReady(int coloredSwatch, int accentSwatch) {
	  // -1 means no colored swatch, and the controls keep their background. The accent swatch is
	  // applied either way, and -1 there selects the theme default.
	  if (coloredSwatch != -1) {
      toolbarColor = coloredSwatch;
  	  LinearLayout controlsLayout = 
        (LinearLayout)findViewById(R.id.music_controls);
  	  if (controlsLayout != null) {
  	    controlsLayout.setBackgroundColor(toolbarColor);
  	  }
  	}
  
    applyToolbarTheme(accentSwatch);
	}
	@Override
	protected void onUserLeaveHint() {
		
	}
	/**
	 * Called from PLAYLIST_LOADED and onStop. It writes the same file that loadPlaylistWithMaxAge
	 * reads.
	 */
	private void savePlaylist() {
    Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469713.PlaylistManager.action.SAVE", null,
              this, Audio469713_PlaylistManager.class);
    intent.putExtra
      ("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME",
       "Audio469713_playlist.json"); 
    // Set before the service starts so the SAVE action writes this playlist.
    Audio469713_PlaylistManager.setLoadedPlaylist(playlist);
    // The manager works asynchronously, so the request is complete only when PLAYLIST_SAVED
    // arrives.
    startService(intent);
	}
  
  @Override
  protected void setContentView() {
    // audio_main must contain the views onCreate looks up, including the recycler and the
    // music_controls stub.
    setContentView(R.layout.audio_main);
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    // These names feed ActivityHelper, which shows Up when one of them loads.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    Intent intent = null;

    // -1 is not a row index, so the superclass handles it.
    if (item.getItemId() == -1) {
      return super.onContextItemSelected(item);
    }
    
    boolean result = true;
    
    // The row index travels as the item id, which onCreateRowContextMenu sets.
    int index = item.getItemId();    

    switch (item.getGroupId()) {
      // Groups 1 to 3 first need WRITE_SETTINGS. The same code is carried through each permission
      // step and selects the sound type at the end.
      case 1:
        if (showRingtoneOption) {
          if (canWriteSettings()) {
            requestSetSound(1, index);
          } else {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;
        
      case 2:
        if (showNotificationOption) {
          if (canWriteSettings()) {
            requestSetSound(2, index);
          } else {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;
        
      case 3:
        if (showAlarmOption) {
          if (canWriteSettings()) {
            requestSetSound(3, index);
          } else {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;
        
      // Share uses the row's own item, not the current track, and falls back to the same default
      // text as the options-menu share.
      case 4:
        if (showShareOption) {
    		  String messageText = null;
  		    AudioItem media = null;
		      if (playlist != null) {
		        // Get the selected media item
		        media = playlist.getItem(index);
            if (media != null) {
      		    // A null result is impossible here; buildNowPlayingText returns an empty string
      		    // when there is nothing to say.
      		    messageText = buildNowPlayingText(media);
      		    
      		    // Use a default if we don't have an item
      		    if (messageText.length() == 0) {
      		      String messageTitle = AppTitles.getTitle(this, titleId);
      		      messageText = getString(R.string.listening_to,
      		                                            messageTitle);
      		    }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, messageText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
		      } else {
		        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		      }

          // Launch the share activity if we have an intent to use
          if (intent != null) {
            startActivity(intent);
          }
    		}
        break;
        
      case 11:
        // Download the track and play it when done
        if (playlist != null) {
        	// Groups 11 to 19 use the same scheme: the group is the action and the item id is the
        	// row.
        	AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
								// Distinct request codes keep each PendingIntent separate. With
								// flags 0, an existing PendingIntent for an equal intent and code
								// would be reused with its old extras.
								final int requestCode = RequestCodes.next();
				        // This local copy hides the field and holds its value at this moment.
				        final Playlist playlist = this.playlist;	        
				        String title = audioItem.title;
					      final Intent autoplayIntent = new Intent
							      ("com.pelvitix.henriqueejulianooffline.audio.action.PLAY",
					        		null, this, AudioService.class);
					      
					      autoplayIntent.putExtra
					        ("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", index);
					      autoplayIntent.putExtra
					        ("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 
					        		0);
					      
					      if (playlist != null) {
					        autoplayIntent.putExtra(
		                            "com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_ID", 
		                            playlist.id);
					      }
					      
					      autoplayIntent.putExtra(
	                      		"com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_MANAGER_PREFIX", 
	                          Audio469713_PlaylistManager.getPrefix());
					        
					      if (title != null && !title.isEmpty()) {
					      	autoplayIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TITLE", 
					      										title);
					      }
					      
	          	  // The load intent is wrapped in its own PendingIntent with a separate request
	          	  // code and carried inside the autoplay intent.
	          	  Intent loadPlaylistIntent = 
				      		Audio469713_PlaylistManager.createLoadIntent
		                      (this, "Audio469713_playlist.json");
			        autoplayIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_LOAD_INTENT",
		        			PendingIntent.getService(this, RequestCodes.next(), 
		        					loadPlaylistIntent, 0));
			                    
	              final PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
	              if (autoplayPendingIntent != null) {
	                // Without a bound cache service, the download goes through a start intent that
	                // carries the same autoplay PendingIntent.
	                if (audioCacheService != null) {
		                // The URI, the two flags and the PendingIntent go to the cache service
		                // unchanged; the start-intent path below sets AUTOPLAY to true as well.
		                audioCacheService.download(
		                    audioItem.uri, false,	true, autoplayPendingIntent);
	                } else {
	                  // Start the service first
	                  intent = new Intent
                      ("com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra
                      ("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", 
                              audioItem.uri);
                    intent.putExtra
                      ("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY",
                              true);
			              intent.putExtra
	                      ("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT",
	                      autoplayPendingIntent);
                    startService(intent);
	                }
							
							  getEventName();
							  getActivityTitleForAnalytics();

            } else {
            	// This toast shows only when PendingIntent.getService returns null.
            	Toast.makeText(this, 
            			R.string.error_unable_to_start_audio_service, 
            			Toast.LENGTH_LONG).show();
	            }
            
          }
        }
        break;

      case 12:
        // Download
        if (playlist != null) {
          // Plain download without autoplay; the same cacheable and not-live rules apply as for
          // group 11.
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() &&
              !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri);
            } else {
              intent = new Intent
                     ("com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra
                    ("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", 
                      audioItem.uri);
              intent.putExtra
                    ("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY",
                      false);
              startService(intent);
            }
          }
        }
        break;
          
      case 13:
        // Cancel download
        if (playlist != null && audioCacheService != null) {
          // Cancel needs a bound cache service; without one nothing happens.
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
          
      // Both groups play the row through playTrack.
      case 14:
      case 15:
        // Play track
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
          
      case 16:
        // Pause the track if it is the current one
        if (audioService != null && playlist != null &&
            playlist.isSame(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(index)) {
          // Pause acts only when the row is the current track of the playlist the service plays.
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
          
      case 17:
        // Stop the track if it is the current one
        if (audioService != null && playlist != null &&
            playlist.isSame(audioService.getPlaylist()) &&
            playlist.isCurrentIndex(index)) {
          // Stop acts only when the row is the current track of the playlist the service plays.
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
          
      case 18:
        // Restart: reset the stored play position of the track
        if (audioService != null && playlist != null) {
          // Stays false when the row is not current and no cache service is bound; then nothing is
          // redrawn.
          boolean cacheChanged = false;
          // For the current track the player is rewound before its stored position is reset.
          // cacheChanged only marks the list for a redraw.
          if (playlist.isSame(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            // This is the current item. Reset the player.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              // The row's source from getItemSource picks the cache entry whose stored progress
              // becomes 0.
              audioCacheService.setProgress(playlist.getItemSource(index), 0);
            }
            cacheChanged = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemSource(index), 0);
            cacheChanged = true;
          }
          if (cacheChanged) {
            // Notify the list adapter to update content
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
          
      case 19:
        // Delete the cached file
        if (playlist != null) {
          // Delete works with or without a bound service; unbound, the request travels as a start
          // intent.
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // Without a bound cache service, the delete is sent as a start intent.
            if (audioCacheService == null) {
              intent = new Intent(
                        "com.pelvitix.henriqueejulianooffline.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra(
                        "com.pelvitix.henriqueejulianooffline.extra.FROM_URI", 
                        audioItem.uri);
              startService(intent);
            } else {
              audioCacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;
                    
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // onPrepareDialog for dialog 3 starts the fetch for this item.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
        
      // Groups not listed, such as 5 or 7 to 10, fall through to the base class.
      default:
        // Call the super's implementation
        result = super.onContextItemSelected(item);
        break;
    }
    
    return result;
    
	}


  @Override
  public void onCreate(Bundle savedInstanceState) {
		// super.onCreate also sets the layout through setContentView(), so the views below can be
		// found.
		super.onCreate(savedInstanceState);

    // Obtained before onStart registers the receivers on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio469713_activity_title);
    
    // The stub carries the music_controls id until it is inflated.
    ViewStub controlsStub =
    	(ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
	  	controlsStub.setLayoutResource(R.layout.music_controls);
	  	// With View.NO_ID the inflated root keeps the id from its own layout.
	  	controlsStub.setInflatedId(View.NO_ID);
	  	final View buttonStrip = controlsStub.inflate();
	  	// If inflation yields no view, the stub is hidden.
	  	if (buttonStrip == null) {
	  		controlsStub.setVisibility(View.GONE);
	  	}
    }
    
    // Cached so updatePlayPauseButtons need not look them up.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    View view = findViewById(R.id.prev);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.next);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setOnClickListener(this);
    }

    // Reposts itself every second while the service plays. It stops once playback stops or onStop
    // clears seekBar.
    this.progressUpdater = new Runnable() {
      public void run() {
        if (audioService == null) {
          return;
        }
        
        if (seekBar != null) {
          // Update the seek bar and current time
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            // SeekBar clamps -1 to its minimum, and the time text falls back to 0:00.
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          
          // Continue updating the seek bar
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    };

    // Create the recycler view
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Tells the RecyclerView that content changes do not change its own size.
    recyclerView.setHasFixedSize(true);
    
		// Create the layout manager for this view
		layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

		// titleId starts at -1, so it is set on the first onCreate of this instance.
		if (titleId == -1) {
				titleId = AppTitles.getDefaultTitleId(this);
		}

    // Forces a zero age limit below when a fetch was pending before recreation.
    boolean needListLoad = false;
    // Restored values mirror the keys written in onSaveInstanceState.
    if (savedInstanceState != null) {
      // Restore the saved state
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)
        savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch in progress when the activity was recreated forces a fresh playlist read below,
      // with max age 0.
      needListLoad = pendingTrackItem != null;

      title = savedInstanceState.getString("TrackInfoTitle");
      album = savedInstanceState.getString("TrackInfoAlbum");
      artist = savedInstanceState.getString("TrackInfoArtist");
      year = savedInstanceState.getString("TrackInfoYear");
      shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      description = savedInstanceState.getString("TrackInfoDescription");
      // Restore the scroll position
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Applied at once so the title survives recreation before any broadcast arrives.
        setTrackTitle(statusText);
      }
      
      startProgressPending = 
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = 
                savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
      		savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // See if we have an initial selected track
    Intent intent = getIntent();
    // The intent that started or last reached this activity supplies the autoplay track.
    if (intent != null) {
      // See if we something to play automatically
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Reset on every creation, so a recreated screen does not autoplay from a stale flag.
    autoPlayPending = false;
    
		// If the playlist manager is busy, wait for its broadcast
    if (!Audio469713_PlaylistManager.isLoadingOrExpanding(this)) {
      // The manager is idle, so this decides now whether the list is expanded from resource files
      // or built directly.
      playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio469713_track_types,
            R.array.Audio469713_track_files); 
      
      // An expandable list goes through the manager, whose broadcast later calls refreshAdapter.
      if (playlistExpandable) {
        this.needRefreshAction = true;
        // Load the saved playlist, if it is not older than a day
        loadPlaylistWithMaxAge(!showingTrackInfo &&
                  !needListLoad ?
                      maxPlaylistAge() :
                      0);
      } else {
        // A non-expandable playlist is built straight from the resource arrays, without the
        // manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same name and modes as expandPlaylist, so both paths describe the same list.
        builder.name = "Audio469713/playlist_4";
        builder = builder.fromResources(this,
            R.array.Audio469713_track_files,
            R.array.Audio469713_track_titles,
            R.array.Audio469713_track_descriptions,
            R.array.Audio469713_track_types);
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName =  getClass().getName();
        playlist = builder.build();
        
        // Update the adapter with the data
        refreshAdapter();
        
      }
    } else {
      // The manager is busy, so no new load starts and its broadcast fills the list.
      // playlistExpandable is worked out only on a fresh start; after recreation it comes from the
      // saved state.
      if (savedInstanceState == null) {
        playlistExpandable =
        	Playlist.isExpandable(this,
              R.array.Audio469713_track_types,
              R.array.Audio469713_track_files); 
        this.needRefreshAction = playlistExpandable;
      }
      
    	// The refresh animation is requested even before the menu exists; startRefreshAnimation
    	// defers it then.
    	if (Audio469713_PlaylistManager.isExpanding(this)) {
        // Animate the refresh button
        startRefreshAnimation();
    	}
    }
    
    // The volume keys adjust the music volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ads
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // Get the current display rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // A null display leaves displayRotation at -1.
    if (display != null) {
	    displayRotation = display.getRotation();
    }

    // Applies the theme default until onToolbarSwatchReady supplies palette colors.
    applyToolbarTheme(-1);

	}
  /**
   * These are managed dialogs: each is created once per id and kept until removeDialog, while
   * onPrepareDialog runs on every show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    AlertDialog.Builder builder;
    
    switch(id) {
      case 2:
        // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);

        builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      // Clearing showingTrackInfo keeps the dialog from being saved as open and
                      // refilled later.
                      public void onClick(DialogInterface dialog, int id) {
                          showingTrackInfo = false;
                      }
                  })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  });

        dialog = builder.create();
        break;

      case 3:
        // Shows an indeterminate spinner with no cancel button; back cancels it.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              // Cancelling stops the fetch, so its listener does not reopen a dialog.
              if (trackInfoTask != null) {
                // cancel(true) stops the fetch. When no task is running, the dialog is still
                // dismissed but not removed.
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);    
              }
            }
          });
        
        dialog = progressDialog;
        break;
          
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu resource supplies share, refresh, stop and the shuffle and repeat submenus that
		// onPrepareOptionsMenu marks.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
    // With showShareAction false, the share item is removed and the options-menu share branch
    // cannot be reached.
    if (!showShareAction) {
      menu.removeItem(R.id.share);
    } else {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
		
    // Without the refresh item, refreshMenuItem is null, so later animation requests are only
    // remembered.
    if (!needRefreshAction) {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);      
    } else {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // An animation requested before the menu existed starts now.
      if (startProgressPending) {
        startRefreshAnimation();
      }
    }

		// Passes true as show; the base method returns it, so the menu is displayed.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	/**
	 * The menu item returns to its normal icon once its action view is cleared.
	 */
	private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    // Also drops any deferred start.
    startProgressPending = false;
	}
	/**
	 * Until the menu item exists, the request is remembered in startProgressPending and replayed
	 * by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressPending = false;
    } else {
      startProgressPending = true;
    }
	}
	/**
	 * Compares with isSame rather than ==; both audioService and playlist must exist.
	 */
	private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && 
      playlist.isSame(audioService
      .getPlaylist());
  }
	@Override
	public void onDelayedAdLoad() {
  	// Loads into the same container as the ad loaded in onCreate.
  	super.onDelayedAdLoad();
  	
	  AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
  private void stopStatusBlink() {
    if (statusBlinker != null && currentTimeView != null) {
      statusBlinker.stop();
      // The blinker may stop on its hidden phase, so the time is forced visible.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Only PHONE_TYPE_NONE counts as no telephony.
   */
  private boolean hasTelephony() {
    // See if we can make phone calls. If we can, we are not a pure WiFi instance.
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }	
  /**
   * The services were already unbound in onStop; this only ends the fetch and drops references.
   */
  @Override
  public void onDestroy() {
    // Cancel any tasks that might be running
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    
    // Cleared so this destroyed activity no longer refers to the service.
    audioService = null;

    super.onDestroy();
  }
  
  /**
   * An existing adapter is reused instead of being replaced, then the saved scroll position is
   * restored and any pending autoplay runs.
   */
  private void refreshAdapter() {
    // Returns early if onCreate has not yet found the recycler view.
    if (recyclerView == null) {
      return;
    }
    
    // Reusing the adapter keeps its click and context-menu listeners.
    if (recyclerView.getAdapter() != null) {
      // Just reload
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    } else {
      // Set the adapter
      recyclerView.setAdapter
        (new com.pelvitix.henriqueejulianooffline.PlaylistAdapter
          (this, this, this, playlist, 
                    R.layout.audio_list_row_audio469713));
    }
    
    // Restore the scroll position
    restoreListPosition();

    // The playlist has arrived
    startCacheSync();
    
    // Start any pending auto play
    if (playlist != null && audioService != null) {
      // Autoplay starts only when the service is stopped, or paused on another playlist, so
      // running playback is left alone. The request is dropped either way.
      if (autoPlayTrack >= 0) {
        // Autoplay plays only when the service is stopped, or paused on a different playlist.
        boolean isPlayingPlaylist = playlist.isSame(audioService
            .getPlaylist());

        if (audioService.isStopped() ||
            (audioService.isPaused() &&
            !isPlayingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isPlayingPlaylist = playlist.isSame(audioService
            .getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() &&
            !isPlayingPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }
  
  /**
   * Example: title "Song", artist "Ann" and year "1999" give "Song (Ann, 1999)", followed by a
   * space and the URI when it is shareable, all wrapped in listening_to. Without a title the URI
   * is used, and with neither, or a null item, the result is empty so callers use their default.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Get the "Now Playing" text
    String trackTitle = "";
    if (item != null) {
      trackTitle = item.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;
        boolean artistOK = trackArtist != null && trackArtist.length() > 0;
        boolean albumOK = trackAlbum != null && trackAlbum.length() > 0;
        boolean yearOK = trackYear != null && trackYear.length() > 0;
        // Example: no artist, album "Hits" and no year give "Song (Hits)".
        if (artistOK || albumOK || yearOK) {
          trackTitle = trackTitle + " (";
          if (artistOK) {
            trackTitle += trackArtist;
              
            if (albumOK) {
                trackTitle += ", " + trackAlbum;
            }
            if (yearOK) {
                trackTitle += ", " + trackYear;
            }
          } else if (albumOK) {
            trackTitle += trackAlbum;
              
            if (yearOK) {
                trackTitle += ", " + trackYear;
            }
          } else if (yearOK) {
              trackTitle += trackYear;
          }
          trackTitle += ")";
        }
        
        // Only items whose URL is shareable add it; others end after the parenthesis.
        if (item.hasShareableUrl()) {
          if (trackTitle.length() > 0) {
            trackTitle += " ";
          }
            
          trackTitle += item.uri;
        }
      } else if (item.uri != null &&
                  item.uri.length() > 0) {
        // Example: an empty title and uri "a.mp3" give listening_to around "a.mp3".
        trackTitle = item.uri;
      }
    }

    // Have the title
    if (trackTitle.length() > 0)
      trackTitle = getString(R.string.listening_to, trackTitle);
    return trackTitle;
  }

  /**
   * Reads listIndex from the per-activity preferences, or 0 when nothing was saved.
   */
  private void restoreListPosition() {
    if (layoutManager != null) {
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int position = prefs.getInt("listIndex", 0);
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveListPosition() {
    // Save the scroll position and the playlist state
    if (layoutManager != null) {
      // Only a fully visible first row counts, so a partly scrolled top row is skipped.
      int position = layoutManager.
        findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1) comes back when no row is fully visible; it is stored as 0.
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }

      // Save the current position and player state
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            // The playlist's state and current index are stored alongside the row.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

	@Override
	public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    
		// The adapter position is used as the playlist index; playTrack treats it as both.
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();

	}
}
