/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists its tracks in a
 * RecyclerView, and controls playback through a bound AudioService and downloads through a bound
 * AudioCacheService. Both services are bound in onStart and released in onStop, along with four
 * local broadcast receivers that bring playback state, playlist-manager results and cache-index
 * loading back into the activity. The playlist comes either straight from resource arrays or later
 * from Audio469708_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist
 * field, hand it to the service and rerun CacheSyncTask. Broadcasts, binds and clicks can arrive
 * in any order, so most handlers check the playlist and service fields for null and for which list
 * the service holds. Context and options menus add track info dialogs, sharing, cache actions and
 * setting a track as ringtone, notification or alarm after the needed permissions.
 */
package com.pelvitix.henriqueejulianooffline;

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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click and context-menu listener for the adapter, and refreshTrackList
 * passes it in both roles when it creates the PlaylistAdapter.
 */
public class Audio469708  extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance. Only isParentReachable uses it, passing the
     * "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last toolbar swatch that was not -1, as delivered to onToolbarSwatchReady. It is
     * used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle. It is saved across recreation, and several
     * handlers compare it with the no_track string to decide whether a new now-playing text may
     * replace the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. While it is null, player
     * buttons do nothing and downloads fall back to started-service intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Mirrors the cache binding: true on connect, false on disconnect.
     */
    private boolean cacheBound;
    /**
     * Set on connect. While it is null, download and delete requests go to AudioCacheService as
     * started-service intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager mgr;
    /**
     * Only one sync runs at a time. startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels the task and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is saved in the bundle and applied by a
     * posted scrollTo when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the content of the track info dialog. fillTrackInfo sets them and
     * onPrepareDialog shows each non-empty one. They survive recreation through the instance
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is non-null only
     * while a request is pending, and it is parcelled so that a recreated activity restarts the
     * fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info fetch: a Downloader, an AssetTrackInfoTask or a TrackInfoFetchTask.
     * Cancelling dialog 3 or destroying the activity cancels it.
     */
    AsyncTask infoTask;
    /**
     * isNewFailure compares a live-stream uri against this value, and the value is saved in the
     * bundle. Declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need expanding by the playlist manager. The playlist then
     * arrives through broadcasts, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service are available. It is cleared
     * after that attempt.
     */
    private boolean playlistPendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the menu has not been built or has no refresh item. A
     * spinner can only be shown once this item exists.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu starts
     * it when the item appears.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists
     * and survives recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track info dialog is showing. It changes the cache max age in onCreate and
     * whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. The service may hold the same instance after playerConnection
     * adopts the service's copy.
     */
    private Playlist playlist;
    private AudioCacheApi audioCache;
    /**
     * Looked up again by updatePlayerUi and set to null in onStop, so later handlers find the
     * current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from AppTitles.getDefaultTitleId. It picks the app title
     * used in the default share text.
     */
    int themeIndex = -1;
    /**
     * The set-sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1
     * when none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode. It is -1 when nothing is pending, and it is
     * cleared together with the code.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated mode toggles replace the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting value only. applyThemeColors, called from onCreate and from the swatch callback,
     * replaces it.
     */
    private int activeIconColor = -536870913;
    /**
     * Used for shuffle and repeat icons in their off state. applyThemeColors derives it from the
     * active color.
     */
    private int inactiveIconColor = -536870913;
    /**
     * bound is true once the player connection has connected. bindingInProgress is true from a
     * bind request until onStop unbinds. onStart binds only when both flags are false, so a second
     * bind is never requested.
     */
    private boolean bound = false;
    private boolean bindingInProgress = false;
    /**
     * Menu feature switches. They all start true and this class never changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    /**
     * The visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread's looper, so runnables posted to it can safely
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. It is played once both the
     * playlist and the service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding. On connect it either adopts the service's playlist when
     * isSame says it is this list, so both share one instance and current index, or gives the
     * service this playlist when the service has none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // serviceRef.get() may return null, which the null checks further down in this method
            // allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            bound = true;
            // Refreshes the bar first, so the seek bar and buttons show the service's state before
            // any playlist change below.
            updatePlayerUi();
            // A paused service playing this list makes the elapsed time blink, as it would after a
            // Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with items wins when it is the same list. A missing or empty one
                // is replaced by this playlist. A different non-empty list is left alone until the
                // user plays something.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // Taking the service's instance keeps its current index and shuffle order,
                        // and the adapter is pointed at that same object.
                        playlist = servicePlaylist;
                        // The start offset is reset and autoplay turned off whenever a playlist is
                        // touched here; most setPlaylist calls in this class are followed by the
                        // same pair.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A launch-intent track takes priority over playlistPendingRefresh. Both are
                // consumed here, so refreshTrackList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPendingRefresh = false;
                }
                else if (playlistPendingRefresh) {
                    playTrackAt(0);
                    playlistPendingRefresh = false;
                }
            }
            // The icons are redrawn now, since the service may supply the modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            bound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache index is switched to before the per-activity cache file is merged
            // into it.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio469708_cache.dat");
            // The cache index may already be loaded, so the sync runs now as well as on the LOADED
            // broadcast.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // cacheService itself is not cleared here, so methods that read it still see the last
            // instance.
            cacheBound = false;
            audioCache = null;
        }
    };
    // Toggles the current-time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current blinkVisible value and then flips it, so the text
            // alternates visible and invisible. resetBlink stops the timer and forces the text
            // visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second. It reposts itself only while isPlaying is true, so it stops
     * by itself after a pause or stop, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            final int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none. The text then shows 0:00, and the bar
            // receives -1, which ProgressBar clamps to 0.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting on the seek bar ties the callback to that view. After onStop sets
                // seekBar to null, the next run returns early.
                seekBar.postDelayed(Audio469708.this.progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469708_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Brings the cache service's record for every playlist track in line with the files on disk
     * and with the player's state. It runs on a background thread and reads activity fields
     * directly. Its Boolean result tells onPostExecute whether the rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. The task reads the playlist and both services
         * through it.
         */
        Audio469708 activity;

        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both preferences are read once per run, so every track in one pass is judged by
                // the same settings.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a bound player the pass also sets play states. Without one, only pins and
                // DOWNLOADED entries are reconciled.
                if (activity.audioService != null) {
                    final boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // With another list playing, currentItem is AudioItem.empty(). Every use of
                    // isCurrentItem below is also guarded by isCurrentPlaylist.
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // Checks isCancelled before each track, so a newer startCacheSync stops this
                    // pass between tracks.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.matches(currentItem);
                        if (activity.cacheService.containsItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file exists; otherwise it is unpinned. For example, with caching
                            // turned off every pinned track is unpinned.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.hasCacheFile(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries start downloading, except live
                            // streams and items that are not cacheable.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The player's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state. When the player is neither playing nor paused,
                        // continue leaves the entry unchanged and does not set changed.
                        if (isCurrentPlaylist && isCurrentItem) {
                            final CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player, pinned and DOWNLOADED entries follow the same rules as
                    // above, and play states are left as they are.
                    final int count = activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem item = activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.containsItem(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                    // A pinned entry whose file is still usable needs no change,
                                    // so changed stays false for it.
                                    continue;
                                }
                                activity.cacheService.setPinned(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.hasCacheFile(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(uri, true);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after a pin or state update, so changed is true exactly
                            // when an entry was altered.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && activity.trackList != null) {
                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Reruns the sync when the cache service reports its index loaded, which can happen after the
     * playlist arrived.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The cache index has loaded (LOADED is the one action registered)
            Audio469708.this.startCacheSync();
        }
    }
    /**
     * Runs the CacheSyncTask again. The cache index loads and the playlist arrives in either
     * order, so both start it, and the last one finds both there.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task. Its loop also stops at the next isCancelled
        // check, and its result never reaches onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // activity must be set before execute, because doInBackground reads it straight away.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }
    /**
     * Turns player broadcasts into UI updates, but only while the service is playing this screen's
     * playlist. Broadcasts about another list are ignored, so this screen keeps its idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio469708.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    default:
                        break;
                    // Stopped resets the bar and buttons, and blanks the title unless the title is
                    // null or already reads no_track.
                    case Stopped:
                        // seekBar may have been set to null by onStop, so it is looked up again
                        // before resetting.
                        if (Audio469708.this.seekBar == null) {
                            Audio469708.this.seekBar = (SeekBar) Audio469708.this.findViewById(R.id.seekbar);
                        }
                        if (Audio469708.this.seekBar != null) {
                            Audio469708.this.seekBar.setProgress(0);
                        }
                        Audio469708.this.setCurrentTimeText("0:00");
                        Audio469708.this.updatePlayPauseButtons(false);
                        Audio469708.this.resetBlink();
                        if (Audio469708.this.statusText != null && !Audio469708.this.statusText.equals(Audio469708.this.getString(R.string.no_track))) {
                            Audio469708.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // Preparing shows the new track's text and the pause button before playback
                    // actually starts.
                    case Preparing:
                        if (Audio469708.this.audioService != null) {
                            Audio469708.this.setTrackTitle(Audio469708.this.audioService.getNowPlayingText());
                        }
                        Audio469708.this.updatePlayPauseButtons(true);
                        Audio469708.this.resetBlink();
                        if (Audio469708.this.seekBar != null) {
                            Audio469708.this.seekBar.setProgress(0);
                        }
                        Audio469708.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updatePlayerUi, which reads the new duration and
                        // restarts progressUpdater.
                        Audio469708.this.updatePlayerUi();
                        Audio469708.this.updatePlayPauseButtons(true);
                        Audio469708.this.resetBlink();
                        break;
                    case Paused:
                        Audio469708.this.updatePlayPauseButtons(false);
                        Audio469708.this.startBlink();
                        break;
                }
                // Every state change redraws the rows so they reflect the new playback state.
                final RecyclerView.Adapter adapter = Audio469708.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio469708.this.seekBar != null) {
                    // The seek position arrives in milliseconds as an int, with 0 when the extra
                    // is missing. TimeFormat turns it into the elapsed text.
                    final int position = intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.SEEK_POSITION", 0);
                    Audio469708.this.seekBar.setProgress(position);
                    Audio469708.this.setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A non-empty text is shown, except while the player is stopped and the title is
                // neither null nor no_track: then the title is blanked. For example, Stopped with
                // title "Song" gives "", and Stopped with title no_track shows the new text. An
                // empty or missing text shows no_track.
                String nowPlayingText;
                if ((nowPlayingText = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.NOW_PLAYING_TEXT")) != null && nowPlayingText.length() != 0) {
                    if (Audio469708.this.audioService != null) {
                        if (Audio469708.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio469708.this.statusText != null) {
                            if (!Audio469708.this.statusText.equals(Audio469708.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                            Audio469708.this.setTrackTitle(nowPlayingText);
                            return;
                        }
                    }
                }
                else {
                    nowPlayingText = Audio469708.this.getString(R.string.no_track);
                }
                Audio469708.this.setTrackTitle(nowPlayingText);
            }
            else if (!"com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.pelvitix.henriqueejulianooffline.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio469708.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the list it built,
     * NOT_LOADED falls back to expansion, and errors only stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is false only when the service is
                // bound and holds either no list or the same list as this screen, and only then is
                // the new list handed over below.
                boolean serviceManagesPlaylist = Audio469708.this.audioService == null || (Audio469708.this.audioService.getPlaylist() != null && !Audio469708.this.audioService.getPlaylist().isSame(Audio469708.this.playlist));
                // The modes are resolved before the swap, from saved preferences first, and
                // stamped onto the loaded list so it keeps the user's choice.
                final Playlist.RepeatMode repeatMode = Audio469708.this.resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio469708.this.resolveShuffleMode();
                // The manager passes its result through a static slot rather than the intent, so
                // the list is read from there.
                final Playlist currentPlaylist = Audio469708_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio469708.this.playlist = currentPlaylist;
                    Audio469708.this.playlist.repeatMode = repeatMode;
                    Audio469708.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshTrackList lets the new list take over the service's
                    // current index before the rows are drawn.
                    Audio469708.this.syncServicePlaylist(Audio469708.this.playlist);
                    Audio469708.this.refreshTrackList();
                    Audio469708.this.updateModeIcons();
                    // Sends the list, now carrying the stamped modes, back to the manager to be
                    // saved.
                    Audio469708.this.savePlaylist();
                    if (!serviceManagesPlaylist) {
                        Audio469708.this.audioService.setPlaylist(Audio469708.this.playlist);
                        Audio469708.this.audioService.startPosition = 0;
                    }
                    Audio469708.this.updatePlayerUi();
                    // Restarts the blink when this list is paused in the service, as
                    // onServiceConnected does.
                    if (Audio469708.this.audioService != null && Audio469708.this.isPlayingThisPlaylist()
                            && Audio469708.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio469708.this.startBlink();
                    }
                }
            }
            else if ("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The cached copy could not be used, so expansion from the resource arrays is
                // started instead. Its result comes back as PLAYLIST_EXPANDED.
                Audio469708.this.expandPlaylist();
            }
            else {
                if ("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as LOADED, except there is no save here: expandPlaylist already
                    // asks the manager to save after expanding.
                    boolean serviceManagesPlaylist = Audio469708.this.audioService == null || (Audio469708.this.audioService.getPlaylist() != null && !Audio469708.this.audioService.getPlaylist().isSame(Audio469708.this.playlist));
                    final Playlist.RepeatMode repeatMode = Audio469708.this.resolveRepeatMode();
                    final Playlist.ShuffleMode shuffleMode = Audio469708.this.resolveShuffleMode();
                    final Playlist currentPlaylist = Audio469708_PlaylistManager.getCurrentPlaylist();
                    if (currentPlaylist != null) {
                        Audio469708.this.playlist = currentPlaylist;
                        Audio469708.this.playlist.repeatMode = repeatMode;
                        Audio469708.this.playlist.shuffleMode = shuffleMode;
                        Audio469708.this.syncServicePlaylist(Audio469708.this.playlist);
                        Audio469708.this.refreshTrackList();
                        Audio469708.this.updateModeIcons();
                        if (!serviceManagesPlaylist) {
                            Audio469708.this.audioService.setPlaylist(Audio469708.this.playlist);
                            Audio469708.this.audioService.startPosition = 0;
                        }
                    }
                    // The spinner stops even when no playlist came back.
                    Audio469708.this.stopRefreshAnimation();
                }
                else if (!"com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Only ERROR_EXPANDING affects this screen, by stopping the spinner.
                    // PLAYLIST_SAVED and other statuses are ignored.
                    if ("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.ERROR".equals(action)) {
                        final String stringExtra = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS");
                        if (stringExtra != null) {
                            switch (PlaylistStatus.valueOf(stringExtra)) {
                                case ERROR_EXPANDING:
                                    Audio469708.this.stopRefreshAnimation();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not used; canWriteSettings is checked again and, if allowed, the saved
     * request continues with the storage-permission step.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.startSetSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                // Still not allowed, so the pending request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService == null) {
                return;
            }
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Starts at the list's current index, or 0 when there is no playlist.
            intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            // The event name is built and the title fetched, but neither result is stored.
            buildEventName();
            this.getActivityTitleForAnalytics();
        }
        else {
            if (id == R.id.pause) {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            else if (id == R.id.stop) {
                if (this.audioService == null) {
                    return;
                }
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            else {
                if (id == R.id.prev) {
                    // While the service plays another list, prev and next only move this list's
                    // cursor and redraw the rows, without starting playback.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    else {
                        if (this.playlist != null) {
                            this.playlist.previous();
                            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else if (id == R.id.next) {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    else {
                        if (this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
                    if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // for each step.
                    switch (this.resolveRepeatMode()) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track position and the group id carries the action. An id of -1
        // is not a track and goes to the superclass.
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 stores the item and opens progress dialog 3. onPrepareDialog then starts the
        // fetch for gettingTrackInfo.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    this.gettingTrackInfo = item;
                    this.showDialog(3);
                }
            }
        }
        else {
            switch (groupId) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 1: {
                    // The option flag is checked again. Without write-settings access the user is
                    // first asked to grant it, and the storage permission follows. The click
                    // counts as handled even when the flag is off.
                    if (this.showRingtoneOption) {
                        if (this.canWriteSettings()) {
                            this.startSetSoundWithPermission(1, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.startSetSoundWithPermission(2, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.startSetSoundWithPermission(3, position);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;
                }
                case 4: {
                    // The share text comes from buildNowPlayingText, falling back to listening_to
                    // with the app title. A missing item or playlist shows a toast instead of the
                    // share sheet.
                    if (this.showShareOption) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                String nowPlayingText = this.buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                }
                // Download-and-play for one track. Playback is started later by the cache service
                // through the PendingIntent built here, which plays the track at `position` in this
                // playlist.
                case 11: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(position);
                    // Live streams and non-cacheable items are ignored, but the click still counts
                    // as handled.
                    if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                        return true;
                    }
                    // Each PendingIntent gets its own request code from RequestCodes.
                    // PendingIntents to the same service that differ only in extras would
                    // otherwise be treated as one, and flag 0 would keep the first one's extras.
                    final int requestCode = RequestCodes.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_ID", playlist.id);
                    }
                    // The manager's action prefix travels with the intent, so the play request can
                    // be linked to this screen's playlist manager.
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio469708_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TITLE", title);
                    }
                    // A second PendingIntent, to the manager's load action for this screen's saved
                    // file, rides inside the play intent. It gets its own fresh request code.
                    final Intent loadIntent = Audio469708_PlaylistManager.createLoadIntent(this, "Audio469708_playlist.json");
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A null PendingIntent stops here with a toast, before any download is
                    // requested.
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly. Otherwise the same request goes
                    // out as a DOWNLOAD intent with the autoplay intent attached.
                    if (this.cacheService != null) {
                        this.cacheService.download(item.uri, false, true, autoplayIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(downloadIntent);
                    }
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 12: {
                    // Group 12 downloads without autoplay: a direct call when the cache service is
                    // bound, otherwise a started-service intent.
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(position);
                    if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
                        return true;
                    }
                    if (this.cacheService == null) {
                        final Intent downloadIntent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                    this.cacheService.downloadFile(item.uri);
                    return true;
                }
                case 13: {
                    // Cancelling needs the bound cache service. Without it the click is consumed
                    // and nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both simply play the chosen track.
                    this.playTrackAt(position);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // Pause and stop only act when `position` is the current item of the playlist the
                // service is playing. Otherwise the click is swallowed.
                case 16: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Rewinds a track to 0. The player only seeks when `position` is the current item of
                // the service's playlist. In every case the stored cache position is reset when
                // the cache service is bound.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        // changed records whether anything was reset, so the rows redraw only in
                        // that case.
                        boolean changed = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemSource(position), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemSource(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    // Deleting goes straight to the bound service, or falls back to a DELETE
                    // intent carrying the uri.
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(position);
                    if (item == null) {
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.deleteCachedFile(item.uri);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", item.uri);
                    this.startService(deleteIntent);
                    return true;
                }
            }
        }
        // Reached after group 6, which opens the progress dialog.
        return true;
    }
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.mgr = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio469708_activity_title);
        // Inflate the music controls footer
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // Inflate the ViewStub, returning the inflated view
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control gets the activity as click listener, and null checks allow layouts without
        // that button.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle_indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle_indicator != null) {
            shuffle_indicator.setOnClickListener(this);
        }
        final ImageButton repeat_indicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat_indicator != null) {
            repeat_indicator.setOnClickListener(this);
        }
        // Set up the RecyclerView
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter updates need not
        // trigger a relayout of the list view itself.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppTitles.getDefaultTitleId(this);
        }
        // Check if we are restoring from a previous instance
        boolean restoringTrackInfo;
        // A restored gettingTrackInfo also counts as restoring track info, so the cache load below
        // is given a max age of 0.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored title is shown at once, before any service broadcast arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // Check if we have been asked to start playback on a particular track
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra defaults to -1, which means no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create, so a recreated activity never restarts track 0 on its own.
        this.playlistPendingRefresh = false;
        // Load playlist
        if (!Audio469708_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469708_track_types, R.array.Audio469708_track_files);
            if (this.playlistExpandable) {
                this.refreshActionNeeded = true;
                // A one-day max age; while track info is showing or being restored, 0 is passed
                // instead.
                this.loadPlaylistFromCache(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with the saved modes and this class as owner.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio469708/playlist_1";
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio469708_track_files, R.array.Audio469708_track_titles, R.array.Audio469708_track_descriptions, R.array.Audio469708_track_types);
                tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracksBuilder.shuffleMode = this.resolveShuffleMode();
                tracksBuilder.repeatMode = this.resolveRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            // Only a fresh instance recomputes whether the list is expandable. A restored one
            // keeps the values from its bundle.
            if (bundle == null) {
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469708_track_types, R.array.Audio469708_track_files);
            }
            if (Audio469708_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets startProgressWhenReady, and
                // onCreateOptionsMenu shows the spinner later.
                this.startRefreshAnimation();
            }
        }
        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // advertising
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the WindowManager service name.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the icon colors from the toolbar theme until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }
    /**
     * True only for a non-null string that differs from lastBadUrl.
     */
    private boolean isNewFailure(final String url) {
        return url != null && !url.equals(lastBadUrl);
    }
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling only acts while a fetch task exists. It cancels the task,
                        // forgets the item and removes the dialog so the next request builds a
                        // fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can refill it each time dialog 2 is
                // shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both ways of closing clear showingTrackInfo, so it is no longer saved as
                        // showing.
                        Audio469708.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio469708.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with its own icon, or removed when sharing is
        // off.
        if (this.showShareMenuItem) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // starts now that the item is there.
        if (this.refreshActionNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Handed to the superclass's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped, so nothing later
        // calls into this finished activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded list goes through
                // refreshTrackList, which restores it.
                this.saveListScroll();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists. Otherwise the
                // superclass gets them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle items apply the mode but still report unhandled, so the superclass sees
                // them as well.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                // Text comes from the service when its track is prepared, otherwise from this
                // list's current item. For example, now-playing text "Song" with shareable uri U
                // gives listening_to("Song") followed by a space and U.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.themeIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll here lets restoreListScroll return to the same row later.
        this.saveListScroll();
        this.retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view was inflated.
            if (this.showingTrackInfo) {
                if (this.trackInfoView == null) {
                    return;
                }
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections follow one pattern: a
                // non-empty value shows all three views, and an empty or null value hides all
                // three.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the dialog's views are laid out; scrolling
                            // earlier would have no content height to move over.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // A local copy is read once, and the runnables below capture it.
            final AudioItem gettingTrackInfo = this.gettingTrackInfo;
            if (gettingTrackInfo == null) {
                if (this.handler != null) {
                    // The error toast is posted because this runs while dialog 3 is being
                    // prepared. The progress dialog is removed first so the next request rebuilds
                    // it.
                    this.handler.post(new Audio469708TrackInfoErrorRunnable(this));
                }
                return;
            }
            // A live stream is fetched with Downloader unless its uri equals lastBadUrl.
            if (gettingTrackInfo.type.isLiveStream()) {
                // A live stream whose uri equals lastBadUrl is not fetched again. Its dialog
                // opens straight away with an empty result.
                if (this.isNewFailure(gettingTrackInfo.uri)) {
                    this.gettingTrackInfo = gettingTrackInfo;
                    final Downloader.DownloadListener listener = new Audio469708DownloadListener(this, gettingTrackInfo);
                    final Downloader downloader = new Downloader(listener);
                    this.infoTask = downloader;
                    downloader.execute(new String[] { gettingTrackInfo.uri });
                    return;
                }
                // Posted rather than shown here, because dialog 3 is still being prepared.
                this.handler.post(new Audio469708TrackInfoRunnable(this, gettingTrackInfo));
                return;
            }
            this.gettingTrackInfo = gettingTrackInfo;
            final TrackInfoListener listener = new Audio469708TrackInfoListener(this, gettingTrackInfo);
            // Bundled assets are read through an asset file descriptor; other items are fetched by
            // uri.
            if (gettingTrackInfo.isAsset()) {
                final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                this.infoTask = assetTask;
                try {
                    final String uri = gettingTrackInfo.uri;
                    // A restored dialog can come before the list; the list's folder is then its name.
                    final String folder = this.playlist != null ? this.playlist.folder : "Audio469708/playlist_1";
                    // For example, folder "Audio469708/playlist_1" and uri "a.mp3" give
                    // "Audio469708/playlist_1/a.mp3". A null or empty folder uses the uri alone.
                    final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    return;
                }
                catch (IOException ex) {
                    // openFd fails when the asset cannot be opened as a file descriptor. The
                    // request is then cleared and an error dialog is posted.
                    ex.printStackTrace();
                    this.infoTask = null;
                    this.gettingTrackInfo = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio469708.this.removeDialog(3);
                                // Skipped while finishing, so no dialog is shown for a closing
                                // activity.
                                if (!Audio469708.this.isFinishing()) {
                                    new AlertDialog.Builder(Audio469708.this).setMessage(Audio469708.this.getString(R.string.err_opening_file, gettingTrackInfo.uri)).create().show();
                                }
                            }
                        });
                    }
                    return;
                }
            }
            // Other items have their metadata fetched by uri on a background task.
            final TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
            this.infoTask = fetchTask;
            fetchTask.execute(new String[] { gettingTrackInfo.uri });
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Each time the menu opens, the radio item matching the resolved mode is checked, so the
        // menu follows changes made with the bar buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                // OFF and any other value fall back to repeat_mode_off.
                switch (this.resolveRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                // Request codes 1 to 3 match the set-sound group ids passed on by
                // startSetSoundWithPermission.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // The track index comes from the pending state saved before the request, and
                // request code 3 maps to RingtoneManager.TYPE_ALARM.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        // The pending request is cleared whatever the outcome, even for codes this screen does not
        // handle.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // A stopped expandable screen reads the manager's status again. EXPANDED reruns expansion;
        // SAVED reloads the saved file with a one-day max age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio469708_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress. onPause sets it back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown. Otherwise
        // the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a changed preference applies when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the player only when no bind has connected or is pending. The START action and
        // PLAYER_TYPE 0 travel with the bind intent.
        if (!this.bound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            final Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop, so the two calls
        // stay paired.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Started as well, so downloads still finish into the cache index after this screen unbinds
        this.startService(new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.START", null, this, AudioCacheService.class));
        // A receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so each start registers exactly once.
        if (this.serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.mgr.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.mgr.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.mgr.registerReceiver(this.playlistReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.mgr.registerReceiver(this.cacheReceiver, filter);
        }
        // Draws the idle or current state before any connection arrives.
        this.updatePlayerUi();
    }
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, since
        // that work writes the file itself.
        if (this.playlistExpandable && !Audio469708_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // A running sync is cancelled so it does not redraw a stopped screen.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        this.unbindService(this.cacheConnection);
        // A bind still in flight is released too. Unbinding resets both flags, so the next
        // onStart binds again.
        if (this.bound || this.bindingInProgress) {
            this.unbindService(this.playerConnection);
            this.bound = false;
            this.bindingInProgress = false;
        }
        // onServiceConnected starts it again while paused
        this.resetBlink();
        if (this.serviceReceiver != null) {
            this.mgr.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.mgr.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.mgr.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.mgr.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // These view references are dropped so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatch, final int themeSwatch) {
        // -1 means no swatch color, and the controls background keeps its color. `themeSwatch` is
        // passed on as the icon color, where -1 again means the toolbar theme color.
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(themeSwatch);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Returns null only when prefs is null. Otherwise the result is at least the default OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode r = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            r = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return r;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode s = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            s = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return s;
    }
    private Playlist.RepeatMode resolveRepeatMode() {
        // The saved preference wins. The playlist's mode, then the service's, then OFF are used
        // only when nothing could be read.
        Playlist.RepeatMode r = this.getSavedRepeatMode();
        if (r == null) {
            if (this.playlist != null) {
                r = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                r = this.audioService.getRepeatMode();
            } else {
                r = Playlist.RepeatMode.OFF;
            }
        }
        return r;
    }
    private Playlist.ShuffleMode resolveShuffleMode() {
        // Same order as resolveRepeatMode, ending at SEQUENTIAL.
        Playlist.ShuffleMode s = this.getSavedShuffleMode();
        if (s == null) {
            if (this.playlist != null) {
                s = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                s = this.audioService.getShuffleMode();
            } else {
                s = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return s;
    }
    private SharedPreferences getPrefs() {
        // The modes live in a fixed named preference file. List scroll uses the activity's own
        // getPreferences file instead.
        return this.getSharedPreferences("com.pelvitix.henriqueejulianooffline.AudioActivity", Context.MODE_PRIVATE);
    }
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Applies the mode to this list and the service's list, saves it and redraws the icon.
        // SHUFFLE reshuffles this list; the service's list is reshuffled only when its order
        // differs from this one's, so a list already in this order is not shuffled again.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before the next
                // resolve reads it.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service gets the mode through its setter, and this list through its field, so both
        // agree immediately.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (imageView == null) {
            return;
        }

        // ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the same icon as OFF but the active
        // color.
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (imageView == null) {
            return;
        }

        // SHUFFLE only recolors and keeps whatever drawable the view already shows.
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    private void updateModeIcons() {
        // Resolves both modes and redraws both icons.
        this.updateShuffleIcon(this.resolveShuffleMode());
        this.updateRepeatIcon(this.resolveRepeatMode());
    }
    private void expandPlaylist() {
        // Registers a new playlist carrying the name, modes and owner with the manager, then asks
        // it to expand the four resource arrays into it and save the JSON file afterwards.
        // PLAYLIST_EXPANDED brings back the result.
        final Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio469708_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio469708/playlist_1";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio469708_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469708_track_files);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469708_track_titles);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469708_track_descriptions);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469708_track_types);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", "Audio469708_playlist.json");
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner, or remembers the request when the menu item does not exist yet.
        this.startRefreshAnimation();
    }
    /**
     * `maxAgeMillis` is the maximum cache age. The manager reports back with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.action.LOAD", null, this, Audio469708_PlaylistManager.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", "Audio469708_playlist.json");
        // With a max age of 0, as onCreate passes while track info is showing, the loaded list
        // comes from the cached file regardless of expansion.
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    private void savePlaylist() {
        // The manager takes the list from the shared static slot, not from the intent, so the slot
        // is set before the service starts.
        final Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469708.PlaylistManager.action.SAVE", null, this, Audio469708_PlaylistManager.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", "Audio469708_playlist.json");
        Audio469708_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    private void saveListScroll() {
        if (this.layoutManager == null) {
            return;
        }
        // For example, no fully visible row gives -1, which is stored as 0. Player state and
        // current track are saved too, but only listIndex is read back here.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    private void refreshTrackList() {
        // Builds the adapter once, then only swaps its playlist, restores the scroll and reruns
        // the cache sync.
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            // The activity is passed as context and as both listeners, with the row layout for
            // this screen.
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio469708));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        // The playlist has arrived
        this.startCacheSync();
        if (this.playlist == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        // An autoplay track starts only when the service is stopped, or is paused on another list.
        // For example, paused on this same list does not start it, but the request is still
        // dropped.
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else if (this.playlistPendingRefresh) {
            final boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrackAt(0);
            }
        }
        else {
            return;
        }
        // Cleared only after one of the two play checks above.
        this.playlistPendingRefresh = false;
    }
    private void showToast(final String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        // Without a menu item, startProgressWhenReady keeps the request for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }
    private void stopRefreshAnimation() {
        // Clears both the spinner and the remembered request.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
    private void setTrackTitle(final String statusText) {
        // The text is stored even when the title view cannot be found, so it is saved and compared
        // later.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    private void setCurrentTimeText(final String text) {
        // These helpers look their view up only once and then reuse it. currentTimeView is kept
        // after onStop.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    private void updatePlayerUi() {
        // Reads every field from the service again. With no service, or another list playing, the
        // bar is disabled and reset to no_track; otherwise its max becomes the duration and
        // progressUpdater starts while playing.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlink();
            final RecyclerView.Adapter adapter = this.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service text replaces the title only when the title is missing or reads
                // no_track, so an error or blank title set by a broadcast stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormat.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                // A duration of -1 shows 0:00.
                this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only while this list is playing. The elapsed text
                    // follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same list, whatever its play state.
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }
    private void resetBlink() {
        // Needs currentTimeView. Before that view has been found, the timer is left as it is.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    private void updatePlayPauseButtons(final boolean active) {
        // The pause button shows only when active is true and this list is playing. For example,
        // active true while another list plays still shows play.
        final boolean playing = active && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateRowContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.showRingtoneOption && this.hasCellularRadio()) {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.showNotificationOption) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmOption) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareOption) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    private static String buildEventName() {
        // Always gives "audio_event".
        return ("Audio" + "_event").toLowerCase();
    }
    private void playTrackAt(final int i) {
        if (this.playlist != null) {
            // The index is set before the checks, so this list's cursor moves even when nothing
            // can be played.
            this.playlist.setCurrentIndex(i);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        if ((adapter != null ? adapter.getItem(i) : null) == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        // The service is switched to this list before the PLAY intent names the track index.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", i);
        this.startService(playIntent);
        // Dropped so the title view is looked up again on the next update.
        this.titleView = null;
        // When the service is not bound yet, the play intent is also used to bind it, and
        // onServiceConnected refreshes the bar.
        if (!this.bound) {
            this.bindingInProgress = true;
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updatePlayerUi();
    }
    /**
     * Title "Song", artist "A" and year "1999" give "Song (A, 1999)". A web uri is appended after
     * a space. With no title the uri alone is used. The result is wrapped in the "listening to"
     * string, and stays empty when there is nothing to name, so callers use their default.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String title = trackTitle;
                // For example, album "B" and year "2000" with no artist give "Song (B, 2000)".
                // Year alone gives "Song (2000)".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = trackTitle + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails += year;
                    }
                    title = withDetails + ")";
                }
                if (item.hasShareableUrl()) {
                    // title is never empty here, so a shareable uri always follows a space.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    text = title;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can use their own default text.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }
    private String getSoundTypeName(final int type) {
        // Only the three RingtoneManager types have a name, and any other value throws. setAsSound
        // receives only these three from this class.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    /**
     * The fetched song title goes under the track title, separated by two line separators. Artist,
     * album and year are always cleared, so those sections are hidden. A non-zero serverStatus
     * counts as online.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult result) {
        String shoutcastInfo;
        // DownloadResult.empty() counts as no result, the same as null, and yields an empty
        // stream-status section.
        if (result != null && result != DownloadResult.empty()) {
            final String newline = System.getProperty("line.separator");
            // For example, item title "T" and song title "S" give "T", two line separators, then
            // "S". An empty song title leaves just "T".
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(this.getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newline)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newline)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item, not from the fetched result.
        this.trackInfoDescription = item.description;
    }
    void showTrackInfoDialog(final AudioItem gettingTrackInfo, final DownloadResult result) {
        // The request fields are cleared at once. The dialog swap is posted so it runs on the main
        // thread, whichever thread called this method.
        this.infoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio469708.this.removeDialog(3);
                    Audio469708.this.fillTrackInfo(gettingTrackInfo, result);
                    // A new result always opens scrolled to the top.
                    Audio469708.this.trackInfoScrollY = 0;
                    Audio469708.this.showingTrackInfo = true;
                    Audio469708.this.showDialog(2);
                    Audio469708.this.isNewFailure(gettingTrackInfo.uri);
                }
            });
        }
    }
    void clearTrackInfoRequest() {
        // Called when a fetch ends without a dialog, so a later request starts clean.
        this.infoTask = null;
        this.gettingTrackInfo = null;
    }
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }
    // Re-checks the current playlist position against the service before handing the new playlist over
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // prepareCompare is called before the comparisons below.
                Playlist.prepareCompare();
                if (!current.isIdenticalTo(this.playlist)) {
                    // The service's list is replaced only when it is the same list as the new one.
                    // Otherwise the method returns without handing anything over.
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched for in the new list, first by item
                    // and then by uri. For example, an item that moved from 3 to 5 gives 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    private boolean hasCacheFile(final String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file exists on
        // disk.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheFilePath(fileName)).exists();
    }
    private void startSetSoundWithPermission(final int requestCode, final int trackIndex) {
        // The pair is stored first so the permission callbacks can resume or drop it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without storage write access the sound is not set yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when Android says one is due. Otherwise the permission
            // is asked for directly, with requestCode as the request code that
            // onRequestPermissionsResult maps back.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Declining or cancelling drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio469708.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio469708.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio469708.this.pendingRequestCode = -1;
                                Audio469708.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Audio469708.this.pendingRequestCode = -1;
                                Audio469708.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio469708.this.pendingRequestCode = -1;
                        Audio469708.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
            return;
        }
        // Permission already granted: request codes 1, 2 and 3 map to ringtone, notification and
        // alarm, and the pending pair is cleared afterwards.
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which switches on the button that was pressed.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stores the request, then offers to open the system write-settings screen for this app.
        // The answer returns through onActivityResult with code 50.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.pelvitix.henriqueejulianooffline"));
                        Audio469708.this.startActivityForResult(settingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio469708.this.pendingRequestCode = -1;
                        Audio469708.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Audio469708.this.pendingRequestCode = -1;
                        Audio469708.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio469708.this.pendingRequestCode = -1;
                Audio469708.this.pendingTrackIndex = -1;
            }
        });
    }
    private boolean canWriteSettings() {
        // Before Android 6.0 this access is granted at install, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    /**
     * `type` is a sound type (1 ringtone, 2 notification, 4 alarm), not a request code. The checks
     * run in this order: storage mounted, playlist present, index valid, not a live stream, and a
     * phone radio for ringtones.
     */
    private void setAsSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the sound type.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A missing TelephonyManager is treated as having a radio, so the ringtone option stays
     * offered.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted() {
        // Any other state, including read-only, blocks setting a sound.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    private void applyThemeColors(final int iconColor) {
        // -1 asks for the toolbar theme's contrast color. If the theme attribute is missing, the
        // previous active color stays.
        if (iconColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeIconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
            }
        }
        else {
            this.activeIconColor = iconColor;
        }
        // The inactive color is the theme's secondary color for the active one, or the active
        // color itself when there is no theme.
        this.inactiveIconColor = this.activeIconColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), this.activeIconColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeIconColor);
        }
        final TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeIconColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color. updateModeIcons later recolors them by
        // mode.
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeIconColor);
        }
    }
}
