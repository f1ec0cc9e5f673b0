/*
 * Shows a playlist of audio tracks with player controls and plays them through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is either built directly from resource arrays, or loaded and expanded by
 * Audio469716_PlaylistManager. That manager answers with local broadcasts, and the playlist itself
 * passes through its static cached-playlist slot in both directions. Receivers registered in
 * onStart and removed in onStop turn player, playlist-manager and cache broadcasts into UI
 * updates. CacheSyncTask reconciles each track's cache state in the background and is restarted
 * whenever the playlist or the cache index arrives. Context-menu actions chain permission requests
 * before setting a track as a sound, and track info is fetched into a dialog kept across
 * recreation through the saved-instance bundle.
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows the audio playlist together with the player controls.
 */
public class Audio469716 extends AndromoActivity implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /***************************************************************************************************************
     * Constants
     ***************************************************************************************************************/

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; in this class it is used
     * only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * The (long) cast makes the multiplication run in long arithmetic; the value is 24 × 60 × 60 ×
     * 1000 = 86,400,000 ms. onCreate and onRestart pass it to loadPlaylist as the maximum age of
     * the saved playlist.
     */
    private static final long MILLISECS_PER_DAY = (long) 24 * 60 * 60 * 1000;
    /**
     * Used as the name of every playlist this activity builds, and by onPrepareDialog as the asset
     * folder when no playlist exists yet.
     */
    private static final String PLAYLIST_NAME = "Audio469716/playlist_5";
    /**
     * The playlist manager loads from and saves to this file; loadPlaylist, expandPlaylist,
     * savePlaylist and the download-and-play load intent all pass the same name, so changing it
     * orphans the file saved earlier.
     */
    private static final String PLAYLIST_FILENAME = "Audio469716_playlist.json";

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate. The two sides must use
     * the same constant for each value, or a recreated activity silently restores defaults (false,
     * null or 0).
     */
    private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_TRACK_INFO_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Context-menu group ids. onCreateRowContextMenu puts the action in the group id and the row
     * index in the item id, and onContextItemSelected decodes them the same way. It also
     * dispatches on the plain literals 11 to 19, so a new constant must avoid those values too.
     */
    private static final int MENU_ITEM_RINGTONE = 0x0001;
    private static final int MENU_ITEM_NOTIFICATION = 0x0002;
    private static final int MENU_ITEM_ALARM = 0x0003;
    private static final int MENU_ITEM_SHARE = 0x0004;
    private static final int MENU_ITEM_INFO = 0x0006;

    /**
     * Ids for showDialog. Showing DIALOG_TRACK_INFO_PROGRESS makes onPrepareDialog start the
     * fetch, and the fetch result later opens DIALOG_TRACK_INFO, whose fields onPrepareDialog
     * fills from the trackInfo* members.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /***************************************************************************************************************
     * Member variables
     ***************************************************************************************************************/

    // Interface elements
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppTitles.getDefaultTitleId, and both
     * share paths use it for the fallback text when a track gives nothing to share.
     */
    int appNameResId = -1;

    // Text currently shown as the track title
    private String statusText;

    // AudioService we're connected to
    private AudioService audioService;

    // AudioService we're receiving broadcasts from
    private AudioServiceReceiver audioServiceReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Set Ringtone Service receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist Manager Service receiver
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Registered in onStart for the cache service's LOADED broadcast; it restarts the cache sync
     * once the cache index is ready.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Holds 1 (ringtone), 2 (notification) or 3 (alarm) while a permission chain is in progress,
     * or -1 when none is. It is set and cleared together with permissionRequestTrack, so both are
     * -1 or both are valid.
     */
    private int permissionRequestCode = -1;     // used to determine if we should continue after getting a permission

    // Track info dialog
    private View trackInfoView;             // info view
    /**
     * The trackInfo* fields hold what the info dialog shows. They are saved and restored across
     * recreation, so a rotated activity reopens the dialog with the same text and scroll position.
     */
    int trackInfoScrollY;               // scroll position
    String trackInfoTitle;              // track's song title
    String trackInfoAlbum;              // track's album
    String trackInfoArtist;             // track's artist
    String trackInfoYear;               // track song's year
    String trackInfoShoutcast;          // track's shoutcast description
    String trackInfoDescription;        // desc we got for this track
    /**
     * Row index for the request in permissionRequestCode; onRequestPermissionsResult and
     * onActivityResult read it after the system screen returns.
     */
    private int permissionRequestTrack = -1;    // track the pending permission request is for
    /**
     * Non-null while a track-info fetch is pending. onSaveInstanceState stores it, and onCreate
     * treats a restored value as a dialog that must come back; it is cleared when the fetch
     * finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;                // AudioItem we're fetching info for
    /**
     * The running fetch. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    AsyncTask infoTask;
    /**
     * Refreshed from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * URL that last failed to give stream metadata; isDifferentFromLastBad compares against it,
     * and it survives recreation through the bundle. Being volatile, a write made on one thread is
     * visible to reads on any other.
     */
    volatile String lastBadUrl;                            // used so we don't repeat failures over and over
    /**
     * One Toast is reused, so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyToolbarTheme, called at the end of onCreate, replaces both colors
     * from the toolbar theme or from the override color.
     */
    private int primaryIconColor = -536870913;  // theme primary color or color override
    private int secondaryIconColor = -536870913;

    // True if the playlist is loaded and saved through the playlist manager.
    private boolean playlistExpandable;

    // Set when the first track should be started once the playlist is ready.
    private boolean playlistRefreshPending;
    /**
     * Row to start playing, read from the starting intent's AutoPlayTrack extra; -1 means none.
     * Whichever comes first, the service connection or the playlist refresh, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Some interface elements
    private boolean startProgressWhenReady;         // used since progress indicator takes a while to appear
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist comes from the
     * playlist manager, and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;              // if outstanding playlist processing, set progress as refresh item
    /**
     * Null until the options menu is created, or when the refresh item was removed;
     * showRefreshAction defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    // Flag we set from onRetainCustomNonConfigurationInstance().
    private boolean retainingInstance;
    /**
     * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear
     * it, onPrepareDialog fills the dialog only while it is true, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;           // from info button
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The display rotation cached in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    // Context and options menu switches
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each switch gates both its context-menu entry and the matching action in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the action bar, false removes it
     * from the menu.
     */
    private boolean shareInActionBar = true;

    // List view stuff
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved to preferences by saveListPosition and scrolled
     * back to by restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until built in onCreate or delivered by the playlist manager. It may be swapped for the
     * service's own Playlist object when the two are the same playlist, so that both share one
     * current index and player state.
     */
    private Playlist playlist;

    // Data binding
    private SeekBar seekBar;
    /**
     * Views found lazily the first time they are needed. onStop nulls titleView and seekBar, and
     * playTrack nulls titleView, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Play and pause buttons
    private ImageButton playButton;
    /**
     * Exactly one of the two buttons is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton pauseButton;

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack; it fills audioService and reconciles
        // the service's playlist with the activity's playlist.
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries a reference to the service; audioService may still come out null,
            // and every step below checks for that.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called before anything else so the seek bar, times and title show the service's
            // current state as soon as the connection exists.
            updateSeekBar();

            // If the current playlist is paused, blink the current time.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Hand our playlist to the service if it has none, or take over the service's copy if it's the same one.
            if (playlist != null && audioService != null) {
                // An empty service takes our playlist without starting playback (autoplay off,
                // start position 0).
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object, so the list shows the service's current index and state
                    // rather than a separate copy.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Start the track we were asked to autoplay, then reset the request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;

                // Start the first track of a freshly loaded playlist if that was requested.
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // Update shuffle indicator
            updateShuffleIndicator(getShuffleMode());

            // Update repeat indicator
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference, which is why playTrack binds
        // again when serviceBound is false.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set on connection and cleared on disconnect; audioCacheService is the object the
     * context-menu actions and CacheSyncTask use.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Runs after every bind made in onStart, so these steps repeat each time the activity
            // returns to the foreground.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Point the cache service at the cache files of this activity.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio469716_cache.dat");
            startCacheSync();
        }

        // Clearing pendingCacheTask here leaves no request tied to the lost connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    private AudioCacheApi pendingCacheTask;
    /**
     * The sync task currently running; startCacheSync cancels it before starting a new one, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // Controls for blinking UI when we are paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Just blink the current time control whenever we're paused
            if (currentTimeView != null) {
                if (progressBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    // Current state of the blinking time control
    private boolean progressBlinkVisible = false;

    // Handler and runnable used for playback progress
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms through seekBar.postDelayed for as long as the service reports
     * it is playing; once playback stops it simply does not repost, which ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Based on the current position, update the seek bar and number display.
                    int curPos = audioService.getCurrentPosition();
                    // -1 means the player has no position; the seek bar is still set from it, and
                    // the time shows 0:00.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormat.format(curPos));
                    } else {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /***************************************************************************************************************
     * Private methods
     ***************************************************************************************************************/

    /**
     * Formats the now-playing text for sharing.
     *
     * @param audioItem the Audio object we want the text for
     *
     * @return String, the text wrapped in the "listening to" string
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays "Song" with no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // A separating space is added only when there is already text; the title is
                // non-empty on this path, so the URI always follows a space.
                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        // The result is passed through R.string.listening_to. An empty text stays empty, so
        // callers use their default.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Remembers the request and the track, makes sure we may write external storage and then sets the track as a
     * sound.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param rowIndex 0-based index of the audio track we want them to do something with
     */
    private void requestPermissionAndSetTrack(int requestCode, final int rowIndex) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = rowIndex;

        // Check for permission to write external storage
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Ask if we should explain before asking
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Tell user so they know what we're going ask for. Then we'll request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cancel and any other outcome drop the pending request, so a later
                        // permission result cannot act on a stale track.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored permissionRequestCode is used as the request code, so
                                // onRequestPermissionsResult can map it back to the sound type.
                                ActivityCompat.requestPermissions(Audio469716.this,
                                                                  new String[]{
                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                // Don't need to explain, just ask
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Permission already granted, so the track is set right away. Codes 1/2/3 map to
            // ringtone/notification/alarm, the same mapping onRequestPermissionsResult uses.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(rowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(rowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(rowIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset after acting, so the stored request is used exactly once.
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillisecs maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio469716_PlaylistManager.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills in the track info fields and puts up the track info dialog.
     *
     * @param audioItem the Audio object we're getting info on
     * @param result stream metadata, or the empty result if there's none
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Update info fields & update our dialog
                    String description = "";
                    String title = "";
                    // Compared by reference with DownloadResult.empty(), so only a real result
                    // builds the status lines.
                    if (result != null && result != DownloadResult.empty()) {
                        // With a song title the dialog title becomes the track title, two line
                        // breaks, then the song, e.g. "My Radio", break, break, "Artist - Song".
                        String br = System.getProperty("line.separator");
                        String trackTitle = result.getSongTitle();
                        if (trackTitle.length() > 0) {
                            title = audioItem.title + br + br + trackTitle;
                        } else {
                            title = audioItem.title;
                        }
                        // A non-zero serverStatus selects the online text; the listener, peak, max
                        // and bitrate lines each follow on their own line.
                        description = getString(result.serverStatus != 0 ? R.string.metadata_status_online :
                                                                     R.string.metadata_status_offline)
                                       + br;
                        description += getString(R.string.metadata_current_listeners,
                                                        result.currentListeners,
                                                        result.uniqueListeners) + br;
                        description += getString(R.string.metadata_peak_listeners,
                                                    result.peakListeners) + br;
                        description += getString(R.string.metadata_max_listeners,
                                                    result.maxListeners) + br;
                        description += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = audioItem.title;
                    }
                    // Only the title, the stream text and the item's description are filled on
                    // this path; artist, album and year are blanked so that values from an earlier
                    // dialog do not show.
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The info dialog's content comes from the fields set just above, which
                    // onPrepareDialog reads.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the pending fetch, so onSaveInstanceState no longer stores trackInfoItem and a
     * recreated activity does not restart the fetch.
     */
    void clearTrackInfoRequest() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Makes the next info dialog open scrolled to the top instead of at the saved position.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Utility method that changes the shuffle mode for the current playlist as well as the audio service, updates
     * the Play mode indicator, saves it as the value to use when creating playlists in the future, and displays
     * an appropriate toast.
     *
     * @param shuffleMode the new mode
     * @param toastText a message to display in a Toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update current playlist and service if possible
        if (playlist != null) {
            // The activity's playlist is reshuffled each time SHUFFLE is chosen; choosing
            // SEQUENTIAL only changes the mode and keeps the current order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder says its order differs
                // from ours. When the service holds the activity's own object, which was already
                // shuffled just above, this skips a second shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the image indicator
        updateShuffleIndicator(shuffleMode);

        // Save it for reuse in the future
        SharedPreferences playerPrefs = getAudioPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name; loadSavedShuffleMode reads it back with
                // valueOf, so renaming a ShuffleMode constant makes the old saved value throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the toast message if requested
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Update the Play mode image resource and color per the passed-in value.
     *
     * @param shuffleMode the requested mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;

                case SHUFFLE:
                    color = primaryIconColor;
                    break;

                // The default branch applies its own filter and returns, so the common
                // setColorFilter after the switch runs only for the two named modes.
                default:
                    button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Utility method that changes the repeat mode for the current playlist as well as the audio service, updates
     * the Repeat mode indicator, saves it as the value to use when creating playlists in the future, and displays
     * an appropriate toast.
     *
     * @param repeatMode the new mode
     * @param toastText a message to display in a Toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Update current service and playlist, then update the indicator.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the image indicator
        updateRepeatIndicator(repeatMode);

        // Save it for reuse in the future
        SharedPreferences playerPrefs = getAudioPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                // Stored as the enum name, the same form loadSavedRepeatMode parses with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast message if requested
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Update the Repeat mode image resource and color per the passed-in value.
     *
     * @param repeatMode the requested mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the SRC_IN filter applied after the
                    // switch, so the visible tint is primaryIconColor.
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = primaryIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Display an alert dialog with the given text and handlers.
     *
     * @param message the text to display
     * @param okHandler handles the button clicks
     * @param cancelListener handles any Cancel action
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okHandler,
                                     DialogInterface.OnCancelListener cancelListener) {
        // The OK and Cancel buttons share one listener, which tells them apart by its which
        // argument; the cancel listener covers dismissal by back or by touching outside the
        // dialog.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Update Play and Pause buttons' visibility based on the passed-in value for isPlaying.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and its playlist is ours, so another
        // screen's playback leaves this screen showing Play.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button is visible only while playing
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Helper method that checks the URL to see if it's the last one we couldn't load metadata from.
     *
     * @param url may be null, the URL we want to fetch results for
     *
     * @return boolean true if we want to try to fetch, false if we shouldn't
     */
    private boolean isDifferentFromLastBad(String url) {
        // Returns false for a null URL, or for a URL equal to lastBadUrl. Example: with lastBadUrl
        // "a", the URL "a" gives false and "b" gives true; with lastBadUrl null, any non-null URL
        // gives true.
        return !(url == null || url.equals(lastBadUrl));

    }

    /**
     * Shows a dialog telling the user that we're about to open the write settings screen, then opens it if OK is
     * tapped. If the user cancels, the pending request is dropped.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param rowIndex the row where user held context menu for
     */
    private void requestWriteSettingsAndSetTrack(final int requestCode, final int rowIndex) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = rowIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialogInterface, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(
                                                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package: URI opens the settings page for this
                                          // application rather than the general list.
                                          intent.setData(Uri.parse("package:com.pelvitix.henriqueejulianooffline"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          permissionRequestCode = -1;
                                          permissionRequestTrack = -1;
                                          break;
                                      default:
                                          permissionRequestCode = -1;
                                          permissionRequestTrack = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Hands the freshly loaded playlist to the audio service, keeping the service's current track selected when
     * the service was playing the same playlist.
     *
     * @param newPlaylist the loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons that follow.
                Playlist.prepareCompare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is on; otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI. Example: a track at row 3 moved to row 5
                    // gets index 5; a track no longer present gives -1, and the index is left
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                          audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when no index was moved, so the new playlist
                // shows the service's playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever audioService and the new playlist exist and no early return
            // happened, including when the service had no playlist at all; playback restarts at
            // position 0 for whatever the service plays next.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Display a toast message.
     *
     * @param message the text to display
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, which lets callers pass null to mean "no toast".
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls with the toolbar theme's color or the given override color.
     */
    private void applyToolbarTheme(int overrideColor) {
        // Primary color comes from the toolbar theme unless an override color is given.
        if (overrideColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Resources.Theme theme = ThemeUtils.getThemeAttributes(this, themeId);
                primaryIconColor = ThemeUtils.getContrastColor(theme);
            }
        } else {
            primaryIconColor = overrideColor;
        }
        // The secondary color starts equal to the primary, then is derived from the theme and the
        // primary whenever the theme resolves, even when an override color was given.
        secondaryIconColor = primaryIconColor;

        // Secondary color is derived from the toolbar theme and the primary color.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Resources.Theme theme = ThemeUtils.getThemeAttributes(this, themeId);
            secondaryIconColor = ThemeUtils.getSecondaryColor(theme, primaryIconColor);
        }

        // Now let's "tint" the UI
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat use the secondary color.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound. Shows toasts if external storage is not mounted,
     * there's no current playlist, etc. All permission checks are expected to be done already.
     *
     * @param rowIndex the row number to set as a sound, 0-based
     * @param soundType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     *
     * @see RingtoneManager
     */
    private void setTrackAsSound(int rowIndex, int soundType) {
        boolean mounted = isExternalStorageMounted();
        if (!mounted) {
            // We can't do anything without writing a file.
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = playlist.isValidIndex(rowIndex) ?
                                     playlist.getItem(rowIndex) : null;
                if (item != null) {
                    // Live streams can't be set as a sound, and a ringtone needs a phone service.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // All is good, fire away
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_TYPE",
                                        soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Set the total time text, finding the TextView if it's not already known.
     *
     * @param text NonNull, the text we want to show
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes the track at rowIndex current and asks the audio service to play it, binding to the service if we
     * aren't bound yet.
     *
     * @param rowIndex zero-based (0-n) current playlist value
     */
    private void playTrack(int rowIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(rowIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                                            adapter.getItem(rowIndex) : null;
        if (audioItem != null && audioService != null) {
            // First update the service's playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Then start the track
            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null,
                                           this,
                                           audioService.getClass());
            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", rowIndex);
            startService(playIntent);

            // Clearing titleView makes the next setTitleText look the view up again.
            titleView = null;
            // audioService can still be set after a disconnect left serviceBound false; binding
            // with the play intent then reconnects, and onServiceConnected refreshes the seek bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Set the current time text, finding the TextView if it's not already known.
     *
     * @param text NonNull, the text we want to show
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Title we use for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469716_activity_title);
    }

    /**
     * Type name we use for analytics.
     *
     * @return String
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns activity_000_classes, the list of classes that are considered this activity's parents.
     * @return String[]
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The array resource activity_000_classes lists the parent class names.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * This activity doesn't adjust the window color.
     *
     * @return boolean, false
     */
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
        // Delegates to the shared helper, passing the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Returns descriptive name for sound type for use in messages; IllegalArgumentException for invalid value
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resourceId);
    }

    private void setTitleText(String text) {
        // statusText is kept even when the view cannot be found, so it is still saved in the
        // bundle and compared against no_track.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Asks the playlist manager to rebuild the playlist from the track resources and save it.
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio469716_PlaylistManager.class);

        // The playlist manager keeps the playlist to expand into in memory.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio469716_PlaylistManager.setCachedPlaylist(builder.build());

        // The track resources we expand from
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio469716_track_files);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio469716_track_titles);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio469716_track_descriptions);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio469716_track_types);

        // After we've successfully expanded the playlist, be sure to save it to disk
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows refresh progress at once, or defers it until the menu exists; PLAYLIST_EXPANDED or
        // ERROR_EXPANDING hides it again.
        showRefreshAction();
    }

    /**
     * Calls through to the PlaylistAdapter with whatever's in our current playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            // do nothing
        } else {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio469716));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore position after refresh
            restoreListPosition();
            // The playlist has arrived
            startCacheSync();

            // Without a service, autoPlayTrack and playlistRefreshPending stay set, so
            // onServiceConnected can act on them later.
            if (playlist != null && audioService != null) {

                // Either we need to start the selected track playing, or we just got finished with our freshly
                // loaded list and need to start at the top.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or paused on a different
                    // playlist, so an ongoing track is never interrupted. autoPlayTrack is cleared
                    // either way.
                    if (audioService.isStopped() || (audioService.isPaused() &&
                                                     !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playlistRefreshPending) {
                    boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() &&
                                                     !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With neither request pending, playlistRefreshPending is left unchanged.
                    return;
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the per-activity
     * getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.pelvitix.henriqueejulianooffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadSavedRepeatMode defaults to the name of OFF, the saved value is used whenever
     * the preferences object exists; the playlist, then the service, then OFF are used only when
     * it is null. getShuffleMode works the same way with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences playerPrefs = getAudioPrefs();
        if (playerPrefs != null) {
            String mode = playerPrefs.getString("REPEAT_MODE",
                                                Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences playerPrefs = getAudioPrefs();
        if (playerPrefs != null) {
            String mode = playerPrefs.getString("PLAYLIST_MODE",
                                                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads listIndex from this activity's own preferences file; the default 0 scrolls to the
        // top the first time.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when the list is empty or no row is fully visible, is saved
            // as 0.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            // Store it
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        // The player state and current index are written along with the list
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the audio service holds our playlist.
     *
     * @return boolean, true if the service's playlist is ours
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                       playlist != null &&
                       playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Whether we may write system settings.
     *
     * @return true if we have this permission on Android M and up, always true below
     */
    private boolean canWriteSettings() {
        // Before Android M no grant is needed, so this returns true there without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                       Settings.System.canWrite(this);

    }

    /**
     * Whether this device has a phone service, used to decide if a track can be set as ringtone.
     *
     * @return boolean true if this device has a phone service, false otherwise
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE hides the
        // ringtone option and blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Check if external storage is mounted.
     *
     * @return boolean, true if mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh action exists, shows its progress. If it doesn't, sets the startProgressWhenReady flag so
     * we know to do it as soon as the action gets created.
     */
    private void showRefreshAction() {
        // Replaces the refresh item's view with the refresh_progress layout. Without a menu item
        // yet, the flag makes onCreateOptionsMenu do this once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh action's progress and clears the startProgressWhenReady flag.
     */
    private void hideRefreshAction() {
        // Clearing the flag also cancels a deferred start, so a menu created later does not show
        // stale progress.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Makes sure seek bar is updated with current info from player, and if not, puts up placeholder info. Also
     * kicks off the seek bar updates if needed.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so row states drop any playing marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when it is unknown or still says
                    // no_track, so an error message or other text set by a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int curPos = audioService.getCurrentPosition();
                    String text;
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        text = TimeFormat.format(curPos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    curPos = audioService.getDuration();
                    // A duration of -1 shows as 0:00, the same rule as for the position.
                    text = curPos != -1 ? TimeFormat.format(curPos) : "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every update. Only user drags act: they seek the
                // service only while it is on our playlist, but the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Trigger a playlist save.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio469716_PlaylistManager.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Pass the playlist via the static member.
        Audio469716_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and makes the current time control visible again.
     */
    private void stopBlinking() {
        // Making the view visible again matters because the blink may have stopped on a hidden
        // phase. With no time view found yet, the timer is left as it is.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /***************************************************************************************************************
     * Overridden methods
     ***************************************************************************************************************/

    /**
     * Back from the write settings screen: continue the pending request if we may now write settings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    requestPermissionAndSetTrack(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause, stop, prev, next, shuffle and repeat button handler.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Update the service's playlist before we send the start intent.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the current track
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service is on our playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the list redraws. Next follows the
                // same rule.
                if (isCurrentPlaylistPlaying()) {
                    // The service plays our playlist, let it go back.
                    Intent playIntent = new Intent(audioService.getPreviousAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // error
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    // The service plays our playlist, let it advance.
                    Intent playIntent = new Intent(audioService.getNextAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    startService(playIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // error
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();

                // We toggle between sequential and shuffle
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                             getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                             getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                String status;
                Playlist.RepeatMode currentMode = getRepeatMode();

                // Off -> single -> all -> off
                switch (currentMode) {
                    case OFF:
                        status = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                        break;
                    case ONE_TRACK:
                        status = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                        break;
                    case ALL_TRACKS:
                        status = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, status);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the track context menu. The item id is the row index, the group id the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowIndex = item.getItemId();
        if (rowIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only marks the item and opens the progress dialog; onPrepareDialog then starts the fetch
        // that matches the item's type.
        if (groupId == MENU_ITEM_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(rowIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_ITEM_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // If settings may be written, the chain goes straight to the storage
                    // permission; otherwise the write-settings screen comes first. Request codes
                    // 1, 2 and 3 name ringtone, notification and alarm all along the chain.
                    if (canWriteSettings()) {
                        requestPermissionAndSetTrack(1, rowIndex);
                    } else {
                        requestWriteSettingsAndSetTrack(1, rowIndex);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetTrack(2, rowIndex);
                    } else {
                        requestWriteSettingsAndSetTrack(2, rowIndex);
                    }
                }
                break;
            case MENU_ITEM_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetTrack(3, rowIndex);
                    } else {
                        requestWriteSettingsAndSetTrack(3, rowIndex);
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowIndex);
                        if (audioItem != null) {
                            String body = buildNowPlayingText(audioItem);
                            // An item with neither title nor URI is shared as the listening-to
                            // text with the application's title.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                                 AppTitles.getTitle(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play. A PLAY intent for AudioService is wrapped in a PendingIntent
            // that the cache service fires when the download finishes. It carries the row,
            // playlist id, manager prefix, title, and a second PendingIntent that reloads the
            // saved playlist.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value;
                        // PendingIntents with the same request code and an equal intent would
                        // otherwise match, and the newer one would reuse the older.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                        playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", rowIndex);
                        playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio469716_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio469716_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise it
                            // is started with a DOWNLOAD intent that carries the URI and the
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI",
                                                        audioItem.uri);
                                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT",
                                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same cacheable and not-live checks as above, with AUTOPLAY false
            // and no play intent.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI",
                                                    audioItem.uri);
                            downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(rowIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17) act only when the row is the current track of the
            // service's playlist and that playlist is ours; other rows are ignored.
            case 16:
                // Pause the track if it's the current one of the service
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the track if it's the current one of the service
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. The current track is sought to 0 in the player, and the
            // cache service's saved progress for the row's source is reset to 0 either way, so the
            // row's progress redraws as reset.
            case 18:
                // Go back to the start of the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemSource(rowIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemSource(rowIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete from the cache, calling the bound service directly or starting it with a
            // DELETE intent when unbound.
            case 19:
                // Remove the track from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.pelvitix.henriqueejulianooffline.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI",
                                                  audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Tell the framework what layout to use.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the context menu for a playlist row.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu contextMenu, int rowIndex) {
        if (playlist == null || !playlist.isValidIndex(rowIndex)) {
            // No menu without a valid row
        } else {
            AudioItem audioItem = playlist.getItem(rowIndex);
            if (audioItem != null) {
                String title = audioItem.title;
                contextMenu.setHeaderTitle(title);
                contextMenu.add(MENU_ITEM_INFO, rowIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone service, matching the check in
            // setTrackAsSound.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                contextMenu.add(MENU_ITEM_RINGTONE,
                                rowIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(MENU_ITEM_NOTIFICATION,
                                rowIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(MENU_ITEM_ALARM,
                                rowIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(MENU_ITEM_SHARE,
                                rowIndex,
                                Menu.NONE,
                                R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Sets up the player controls and the list, restores state and loads or builds the playlist.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469716_activity_title);

        // Initialize player controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is inflated every time here; if inflation gives no view the stub is hidden,
            // and the later findViewById calls for the buttons return null and are skipped.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        View nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shButton = findViewById(R.id.indicator_shuffle);
        if (shButton != null) {
            shButton.setOnClickListener(this);
        }
        View rptButton = findViewById(R.id.indicator_repeat);
        if (rptButton != null) {
            rptButton.setOnClickListener(this);
        }

        // Keep a reference to the recycler view
        recyclerView = findViewById(R.id.recycler);
        // Set because changes to the list's contents do not change the recycler view's size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cache our app name
        if (appNameResId == -1) {
            appNameResId = AppTitles.getDefaultTitleId(this);
        }

        // Restore state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restored dialog counts as being restored whether it was showing or only fetching;
            // either case changes the load's maximum age below.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOW_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_TRACK_INFO_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Setting the title now keeps the restored text on screen until the service supplies a
            // new one.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }

        // See if we were told to autoplay a track
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;
        // If the manager is not already working, an expandable playlist is loaded from its saved
        // file; a non-expandable one is built from the resource arrays right here and shown.
        if (!Audio469716_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio469716_track_types,
                                                       R.array.Audio469716_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of one day normally, and 0 while a track-info dialog is being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                                     MILLISECS_PER_DAY : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                builder = builder.fromResources(this,
                                             R.array.Audio469716_track_files,
                                             R.array.Audio469716_track_titles,
                                             R.array.Audio469716_track_descriptions,
                                             R.array.Audio469716_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is busy; the playlist arrives with its broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio469716_track_types,
                                                           R.array.Audio469716_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio469716_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try to make ads visible
        AdManager.loadAd(this,
                             (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cache the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the theme colors without an override color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a fetch runs stops it, drops the request and removes
                        // the dialog, so the next info request builds a fresh dialog and fetches
                        // again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and sets up the share and refresh items.
     *
     * @return boolean true to display menu, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Make share icon appear in the action bar if true, doesn't show up if false
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies refresh progress that was requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshAction(); // this sets the flag to false
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base activity receives the inflater and menu; its
        // result decides whether the menu shows.
        return super.onCreateOptionsMenu(inflater,
                                         menu,
                                         true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout as onCreate once the base class reports a delayed
        // load.
        AdManager.loadAd(this,
                             (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info task and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first, so refreshPlaylistView can scroll back to it
                // once the expanded playlist arrives.
                saveListPosition();

                // Rebuild the playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // Share text comes from the service when it has a prepared track, otherwise from the
            // selected row, and finally falls back to the listening-to text with the application's
            // title.
            case R.id.share:
                String body = "";

                // If a track is loaded, share the now playing text and, if shown, its URL.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The service's no_track text is never shared; the URI may still be added when
                    // the current item is shareable.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (body.length() > 0)
                            body += " ";
                        body += audioItem.uri;
                    }

                    // Otherwise share the current selection
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If there's nothing else, share the app name.
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                                     AppTitles.getTitle(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);

                consumed = true;
                break;

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position.
     */
    @Override
    public void onPause() {
        // The list position is written on every pause, so it survives leaving the screen.
        super.onPause();

        // Save track and position info
        saveListPosition();
        // Reset here, so retainingInstance is true only between
        // onRetainCustomNonConfigurationInstance and the next onPause.
        retainingInstance = false;
    }

    /**
     * Update the dialog info before it shows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // Title
            TextView textView;
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                textView.setText(trackTitle);
            }

            // Artist
            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Album
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Year
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Shoutcast
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Description
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scroll back to the saved position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams fetch stream metadata with Downloader, unless the same URL failed
                // last time; in that case Audio469716TrackInfoRunnable is posted instead of
                // fetching.
                if (audioItem.type.isLiveStream()) {
                    // Fetch stream metadata unless this URL failed last time.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Downloader.DownloadListener listener = new Audio469716DownloadListener(this, audioItem);
                        Downloader task = new Downloader(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        handler.post(new Audio469716TrackInfoRunnable(this, audioItem));
                    }
                } else {
                    // Other tracks read their metadata: assets through a file descriptor opened
                    // here, and everything else by URI.
                    trackInfoItem = audioItem;
                    TrackInfoListener listener = new Audio469716TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;

                        // Example from the rule below: folder "music" and url "a.mp3" open
                        // "music/a.mp3".
                        try {
                            String url = audioItem.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and url "a.mp3" open "music/a.mp3". An empty or null folder
                            // leaves the url as it is.
                            // A restored dialog can come before the list; the list's folder
                            // is then its name.
                            String basePath = playlist != null ? playlist.folder : PLAYLIST_NAME;
                            if (basePath != null && !"".equals(basePath)) {
                                url = basePath + '/' + url;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(url);
                            task.execute(fd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        // Show an explanation of the error that was encountered
                                        String message = getString(R.string.error_getting_track_info,
                                                                   audioItem.uri);
                                        Toast.makeText(Audio469716.this, message, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item, for example after the dialog was restored once the request had
                // been cleared: Audio469716TrackInfoErrorRunnable reports it.
                if (handler != null) {
                    handler.post(new Audio469716TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat menu items that match the current modes.
     *
     * @return boolean true to display menu, false otherwise
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentMenu;

        // Make shuffle radio button reflect current state -- shuffled or not
        parentMenu = menu.findItem(R.id.shuffle_mode);
        if (parentMenu != null) {
            SubMenu subMenu = parentMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectionId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                                   R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(selectionId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Repeat has three possible states.
        parentMenu = menu.findItem(R.id.repeat_mode);
        if (parentMenu != null) {
            SubMenu subMenu = parentMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the OFF item.
                int selectionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(selectionId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * If the write permission was granted, set the pending track as a sound.
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param permissions the requested permissions
     * @param grantResults results for each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // WRITE_EXTERNAL_STORAGE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every result, including denials and codes handled by
        // the base class.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Expands or reloads the playlist, depending on the playlist manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio469716_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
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

    /**
     * Flag that we're being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and UI state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_TRACK_INFO_KEY, lastBadUrl);
        outState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers. Mirrors onStop().
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.START",
                                           null,
                                           this,
                                           AudioService.class);
            // PLAYER_TYPE 0 is the same value the play intents in this class send.
            bindIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every onStart, matching onStop, which unbinds it on every call.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Started as well, so downloads still finish into the cache index after this screen unbinds
        startService(new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.START", null, this, AudioCacheService.class));

        // Register player receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(
                    "com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register our playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(
                    "com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Register our cache receiver
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        updateSeekBar();
    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if we need to
        if (playlistExpandable && !Audio469716_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);

        // A bind still in flight is released too. Both flags are reset so that onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts it again while paused
        stopBlinking();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Drop the references to the title view and seek bar
        titleView = null;
        // The seek bar is nulled so the progress runnable and the broadcasts stop updating it
        // until updateSeekBar finds it again.
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Plays the tapped track.
     *
     * @param rowIndex 0-based index of the item tapped in the list
     */
    @Override
    public final void onItemClick(int rowIndex) {
        if (rowIndex < 0) {
            // Nothing to play
        } else {
            playTrack(rowIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Colors the player controls with the toolbar swatch colors.
     */
    @Override
    protected void onToolbarSwatchReady(int headerSwatch, int iconSwatch) {
        if (headerSwatch != -1) {
            // Set the toolbarColor
            toolbarColor = headerSwatch;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(iconSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /***************************************************************************************************************
     * Broadcast receivers
     ***************************************************************************************************************/

    /**
     * Receives broadcasts from the player service and updates the UI according to which broadcast was received.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Processes broadcasts sent from the player service.
         *
         * @param context the Context invoked
         * @param intent information sent from the service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts about our playlist matter here.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Kill the pause blink so we don't flicker the current time control
                        stopBlinking();

                        // Reset the progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the progress, shows Play, stops blinking and blanks the
                    // title, but keeps the title if it already shows no_track.
                    case Stopped:
                        // Reset the progress
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Kill the pause blink animation
                        stopBlinking();

                        // Clear the title unless it already says there's no track
                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTitleText("");
                        }
                        break;

                    // Playing reloads everything through updateSeekBar, which also restarts the
                    // progress loop.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        // Kill the pause blink animation
                        stopBlinking();
                        break;

                    case Paused:
                        // We "blink" the current time to remind the user that we're paused.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // After every state change the list redraws, so row indicators match the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            // Update the seek bar and counter to the new position
            } else if ("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int curPos = intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormat.format(curPos));
                }

            // Show the new now playing text
            } else if ("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.pelvitix.henriqueejulianooffline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, any other text is
                // blanked instead, unless the title already shows no_track, matching the Stopped
                // state above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                                   audioService.getState() ==
                                           AudioService.PlaybackState.Stopped) {
                    String noTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(noTrack)) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);

            } else if ("com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            // Show any error message encountered
            } else if ("com.pelvitix.henriqueejulianooffline.broadcast.ERROR".equals(action)) {
                // Errors replace the title text until the next now-playing or state broadcast.
                String errorMessage = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receive messages from cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Receives messages from the cache service.
         *
         * @param context the Context invoked
         * @param intent  information sent from the service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache index has loaded (LOADED is the one action registered)
            startCacheSync();
        }
    }

    /**
     * Runs the CacheSyncTask again. The cache index loads and the playlist arrives in either
     * order, so both start it, and the last one finds both there.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity reference is set before execute, since doInBackground reads everything
        // through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio469716 activity;

        /**
         * Checks every track of the playlist against the cache.
         *
         * @return Boolean, true if any cache state changed
         */
        @Override
        protected final Object doInBackground(Object[] lists) {
            boolean updated = false;

            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                updated = false;

                // A file counts as present only while caching is enabled. With it disabled,
                // pinned items get unpinned and downloaded items are reset to NONE.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // If we've got a player running, we also need to update the current track's status
                if (this.activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service is on another playlist the empty item stands in for its
                    // track; isCurrent is then false, so the playing and paused marking below is
                    // skipped.
                    AudioItem currentTrack = (isCurrent ?
                                                   this.activity.audioService.getCurrentItem() :
                                                   AudioItem.empty());

                    // Process every item in the list.
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every row, so a task replaced by startCacheSync
                    // stops early.
                    for (int rowIndex = 0; rowIndex < itemCount && !isCancelled(); rowIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(rowIndex);

                        if (audioItem != null) {

                            String url = audioItem.uri;
                            boolean matchesCurrentTrack = audioItem.matches(currentTrack);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A pinned item whose file is gone, or any pinned item while
                                // caching is disabled, is unpinned.
                                if (cacheItem.pinned) {
                                    // Unpin the item if its file is gone.
                                    boolean fileExists = cacheEnabled &&
                                                                this.activity.audioCacheService !=
                                                                        null &&
                                                                cacheItem.fileName !=
                                                                        null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File(activity.audioCacheService.getCacheFilePath(
                                                                                 cacheItem.fileName))
                                                                        .exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setPinned(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state ==
                                                   CacheItem.CacheState.DOWNLOADED) {
                                    // Pin a downloaded item if its file exists, otherwise reset it.
                                    boolean fileExists = cacheEnabled &&
                                                                this.activity.audioCacheService !=
                                                                        null &&
                                                                cacheItem.fileName !=
                                                                        null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File(activity.audioCacheService.getCacheFilePath(
                                                                                 cacheItem.fileName))
                                                                        .exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url,
                                                                                  CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Start queued downloads, and stop items that claim to play but aren't current.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are only downloaded when auto-download is on,
                                // and never for live streams or items that can't be downloaded.
                                if (autoDownload &&
                                            state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state ==
                                                    CacheItem.CacheState.PLAYING ||
                                                    state ==
                                                            CacheItem.CacheState.STREAMING)) {
                                    if (!(isCurrent && matchesCurrentTrack)) {
                                        this.activity.audioCacheService.setStatus(url,
                                                                                  CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Mark the track the player is on as playing, streaming or paused
                            if (isCurrent && matchesCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    String playingUrl = audioItem.uri;
                                    CacheItem.CacheState state;
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    this.activity.audioCacheService.setStatus(
                                                     playingUrl,
                                                     state);
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    String pausedUrl = audioItem.uri;
                                    this.activity.audioCacheService.setStatus(pausedUrl,
                                                                              state);
                                    updated = true;
                                }
                            }
                        }
                    }
                }

                // No player running. Just bring the cache states in line with the cached files
                else {
                    int itemCount = this.activity.playlist.size();
                    for (int rowIndex = 0; rowIndex < itemCount && !isCancelled(); rowIndex++) {
                        AudioItem audioItem = this.activity.playlist.getItem(rowIndex);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // Unpin the item if its file is gone.
                                    boolean fileExists = cacheEnabled &&
                                                                this.activity.audioCacheService !=
                                                                        null &&
                                                                cacheItem.fileName !=
                                                                        null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File(activity.audioCacheService.getCacheFilePath(
                                                                                 cacheItem.fileName))
                                                                        .exists();
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setPinned(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state ==
                                                   CacheItem.CacheState.DOWNLOADED) {
                                    // Pin a downloaded item if its file exists, otherwise reset it.
                                    boolean fileExists = cacheEnabled &&
                                                                this.activity.audioCacheService !=
                                                                        null &&
                                                                cacheItem.fileName !=
                                                                        null &&
                                                                cacheItem.fileName.length() > 0 &&
                                                                new File(activity.audioCacheService.getCacheFilePath(
                                                                                 cacheItem.fileName))
                                                                        .exists();
                                    if (fileExists) {
                                        this.activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(url,
                                                                                  CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }

            }
            // The boolean is autoboxed; onPostExecute casts it back to Boolean.
            return updated;
        }

        /**
         * Refreshes the list if any cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Empty: a cancelled task needs no cleanup, because onPostExecute is not called for it.
         */
        @Override
        protected final void onCancelled() {}
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives broadcasts from the playlist manager.
         *
         * @param context the Context invoked
         * @param intent  information sent from the service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the new playlist to the service only if the service had ours or none.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(
                                                                    playlist));

                // Apply the current repeat and shuffle modes to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio469716_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again so the file carries the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on our playlist restarts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                            // We "blink" the current time to remind the user that we're paused.
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, for example missing or older than the maximum age given,
                // so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Hand the new playlist to the service only if the service had ours or none.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(
                                playlist));

                // Apply the current repeat and shuffle modes to the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist cachedPlaylist = Audio469716_PlaylistManager.getCachedPlaylist();
                if (cachedPlaylist != null) {
                    playlist = cachedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // No need to do anything, file was just saved to disk
            } else if ("com.pelvitix.henriqueejulianooffline.Audio469716.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorString = intent.getStringExtra(
                        "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // changes anything: the progress stops and the old list stays.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Just hide the refresh action, at least the list is still showing.
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives broadcasts from the set ringtone service.
         *
         * @param context the Context invoked
         * @param intent  information sent from the service
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
}
