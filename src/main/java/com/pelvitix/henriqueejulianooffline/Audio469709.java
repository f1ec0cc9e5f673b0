/*
 * Shows one playlist of audio tracks with a player bar, and lets the user play, seek, shuffle,
 * repeat and share tracks, set a track as ringtone, notification or alarm sound, view track info
 * and manage cached downloads. Playback runs in the bound AudioService. The activity hands its
 * Playlist to the service and mirrors the service state through local broadcasts, and
 * isPlayingCurrentPlaylist decides whether the controls reflect the service at all. The playlist
 * is either built directly from resource arrays or loaded and expanded by the
 * Audio469709_PlaylistManager service, whose results come back as broadcasts and through its
 * loaded-playlist slot. A bound AudioCacheService holds per-track cache state, which CacheSyncTask
 * reconciles with the playlist on a background thread whenever the playlist or the cache index
 * arrives. onStart binds both services and registers the receivers and onStop undoes them, so
 * callbacks in between must handle either service being null.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio469709 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate fills it from AppTitles.getDefaultTitleId. The share paths use it
     * for their fallback text when a track yields no description.
     */
    int appNameRes = -1;
    /**
     * Menu code (1 ringtone, 2 notification, 3 alarm) and list row of a set-sound request that is
     * waiting for a permission; -1 in both means nothing is pending. The code also serves as the
     * requestPermissions request code, which onRequestPermissionsResult maps back, and the result,
     * refusal and cancel paths reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls (primary) and for the shuffle and repeat indicators
     * (secondary). applyThemeColors overwrites them, but primaryColor keeps this start value when
     * the theme has no toolbar_theme attribute and no swatch has arrived yet.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * The menu flags are checked both when the row context menu is built and again when one of its
     * items is chosen; shareButtonEnabled governs the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips on every tick, so the current
     * time blinks while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBound is set on connect and cleared on disconnect or in onStop. serviceBinding is set
     * whenever bindService is called and cleared only in onStop, so together they keep onStart
     * from binding a second time while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy, and null before the
     * first connection. Uses check it first or go through isPlayingCurrentPlaylist, which returns
     * false without it.
     */
    private AudioService audioService;
    /**
     * cacheBound and audioCacheService are set by cacheConnection; the cache paths in the context
     * menu fall back to starting the service with an intent when audioCacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Created along with the activity, so it posts to the looper of the thread that builds it. The
     * track-info results are posted through it, so the dialog work runs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. Whichever of onServiceConnected or
     * refreshTrackList first runs with both the playlist and the service present plays it and
     * resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Delivers broadcasts inside this process only. It is obtained in onCreate, before onStart
     * registers the receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one running sync task. startCacheSync cancels it before starting a new one, and onStop
     * cancels it too.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set in onCreate. Several methods call getAdapter on it without a null check, so they rely on
     * onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Content view of the managed track-info dialog (id 2); onCreateDialog inflates it once and
     * onPrepareDialog fills it.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog and its scroll offset. They are kept in fields and in the
     * saved state, so a recreated activity can show the same dialog without fetching the data
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as GettingTrackInfo, so
     * onPrepareDialog can restart the fetch after the activity is recreated.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when results arrive.
     */
    AsyncTask pendingTrackTask;
    /**
     * Read by isDifferentFromLastBad, and saved and restored with the instance state. When a live
     * stream's uri equals it, the station request is skipped.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays need the manager service to build the list. It decides whether
     * onCreate loads, onStop saves and onRestart reloads or re-expands the list.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action, or null when the menu isn't built yet or has no refresh item.
     * startProgressWhenReady remembers a requested animation until the menu exists, and
     * needRefreshAction decides whether the menu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * The list this screen shows. It is replaced whenever the manager service reports a loaded or
     * expanded list, and swapped for the service's own instance in onServiceConnected when both
     * are the same list.
     */
    private Playlist playlist;
    private AudioCacheApi playlistLoader;
    /**
     * View references that the setters look up lazily. onStop clears seekBar and trackTitleView,
     * so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last title text shown, kept even without a view and saved as StatusText. Comparing it with
     * the no_track string tells whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current-time view between visible and invisible. It is started while the
     * service is paused on this list and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio469709.this.currentTimeView != null) {
                Audio469709.this.currentTimeView.setVisibility(Audio469709.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio469709.this.blinkVisible = !Audio469709.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: it copies the position to the seek bar and
     * time label, then posts itself again only if playback continues, so the loop ends on pause or
     * stop. A position of -1 shows 0:00. A null service or seek bar ends the loop at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio469709.this.audioService == null) {
                return;
            }
            if (Audio469709.this.seekBar == null) {
                return;
            }
            int currentPosition = Audio469709.this.audioService.getCurrentPosition();
            if (currentPosition != -1) {
                Audio469709.this.seekBar.setProgress(currentPosition);
                Audio469709.this.setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
                Audio469709.this.seekBar.setProgress(currentPosition);
                Audio469709.this.setCurrentTimeText("0:00");
            }
            if (Audio469709.this.audioService.isPlaying()) {
                Audio469709.this.seekBar.postDelayed(Audio469709.this.progressUpdater, 1000L);
            }
        }
    };
    /**
     * Links the activity to AudioService: on connect it hands playlists back and forth and runs
     * any pending autoplay; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // audioService can still be null here; updatePlaybackUi and the checks below handle
            // that.
            Audio469709.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio469709.this.serviceBound = true;
            Audio469709.this.updatePlaybackUi();
            if (Audio469709.this.audioService != null) {
                // A service already paused on this list resumes the blinking time that onStop
                // turned off.
                if (Audio469709.this.isPlayingCurrentPlaylist()) {
                    if (Audio469709.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio469709.this.blinkTimer != null) {
                            Audio469709.this.blinkTimer.start();
                        }
                    }
                }
            }
            // When the service already holds the same list (by isSame), its instance is adopted so
            // the current index and state come from the service, and the adapter shows that
            // instance. A non-empty list that is not the same is left playing, and this screen
            // then treats the service as not playing its list. With no list or an empty one, this
            // screen's list is handed to the service.
            if (Audio469709.this.playlist != null && Audio469709.this.audioService != null) {
                Playlist servicePlaylist = Audio469709.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio469709.this.playlist.isSame(servicePlaylist)) {
                        Audio469709.this.playlist = servicePlaylist;
                        // Every time the activity adopts or hands over a playlist, startPosition
                        // is cleared and autoplay is switched off.
                        Audio469709.this.audioService.startPosition = 0;
                        Audio469709.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio469709.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio469709.this.audioService.setPlaylist(Audio469709.this.playlist);
                    Audio469709.this.audioService.startPosition = 0;
                    Audio469709.this.audioService.setAutoPlay(false);
                }
                // Autoplay runs here only when the list already exists, and it plays whatever the
                // service was doing. Otherwise refreshTrackList handles it when the list arrives.
                if (Audio469709.this.autoPlayTrack >= 0) {
                    Audio469709.this.playTrackAt(Audio469709.this.autoPlayTrack);
                    Audio469709.this.autoPlayTrack = -1;
                    Audio469709.this.autoPlayPending = false;
                } else if (Audio469709.this.autoPlayPending) {
                    Audio469709.this.playTrackAt(0);
                    Audio469709.this.autoPlayPending = false;
                }
            }
            // The indicators show the saved modes, or fall back to the list's or service's modes.
            Audio469709.this.updateShuffleIndicator(Audio469709.this.getShuffleModeOrDefault());
            Audio469709.this.updateRepeatIndicator(Audio469709.this.getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio469709.this.serviceBound = false;
        }
    };
    /**
     * On connect to the cache service, calls switchTo and then mergeAndDelete with the two file
     * names before the first sync, so that sync reads the index after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio469709.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio469709.this.cacheBound = true;
            Audio469709.this.audioCacheService.switchTo("audio_cache.dat");
            Audio469709.this.audioCacheService.mergeAndDelete("Audio469709_cache.dat");
            Audio469709.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flags and playlistLoader are cleared here.
            Audio469709.this.cacheBound = false;
            Audio469709.this.playlistLoader = null;
        }
    };
    private boolean configChanging;
    boolean showingTrackInfo;
    private boolean autoPlayPending;

    /**
     * Builds the share text for a track. Tag parts are joined in artist, album, year order and
     * skipped when empty. Example: title "Jazz", album "Live", year "1999" gives
     * "Jazz (Live, 1999)". URL items get a space and the uri appended. An item with no title
     * falls back to its uri alone. A null item gives an empty description.
     */
    private String describeTrack(AudioItem trackItem) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String trackDescription = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                // Empty strings count as absent, the same as null.
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithTags = title + " (";
                    if (hasArtist) {
                        titleWithTags += artist;
                        if (hasAlbum) {
                            titleWithTags += ", " + album;
                        }
                        if (hasYear) {
                            titleWithTags += ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleWithTags += album;
                        if (hasYear) {
                            titleWithTags += ", " + year;
                        }
                    } else if (hasYear) {
                        titleWithTags += year;
                    }
                    titleWithTags += ")";
                    title = titleWithTags;
                }
                if (trackItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    trackDescription = title + trackItem.uri;
                } else {
                    trackDescription = title;
                }
            } else {
                // With no title, the bare uri is the description, which the return still wraps in
                // listening_to.
                String url = trackItem.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = trackItem.uri;
                }
            }
        }
        // The description is wrapped in the listening_to string. An empty one stays empty, so
        // callers use their default.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Second step of setting a sound, after the write-settings check in onContextItemSelected or
     * onActivityResult. It stores the request, then needs WRITE_EXTERNAL_STORAGE. Without that
     * permission, a rationale dialog or the system prompt follows and onRequestPermissionsResult
     * finishes the request; with it, setAsSound runs at once.
     */
    private void setSoundWithPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
            // first sees why a file must be saved.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer other than the positive button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio469709.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio469709.this.pendingPermissionType = -1;
                        Audio469709.this.pendingPermissionPosition = -1;
                    }
                });
            } else {
                // The request code is the menu code 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Setting the sound uses the RingtoneManager types for ringtone, notification and alarm.
            // Menu code 3 therefore becomes TYPE_ALARM here and in onRequestPermissionsResult.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAge is in milliseconds. The
     * answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.LOAD", null, this, Audio469709_PlaylistManager.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", "Audio469709_playlist.json");
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a track-info fetch. It clears the pending request at once, then on the handler's thread
     * closes the progress dialog (id 3), builds the title and station lines, and shows the info
     * dialog (id 2), which onPrepareDialog fills from these fields.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio469709.this.removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Station lines appear only when result is neither null nor the empty() value;
                    // otherwise the dialog shows the item title alone and no station section.
                    if (result != null && result != DownloadResult.empty()) {
                        // Example: item title "Radio" with song title "Song" gives "Radio", two
                        // line breaks, then "Song"; an empty song title leaves just "Radio".
                        Audio469709.this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
                        // Five lines: online or offline by serverStatus, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        Audio469709.this.trackInfoShoutcast = Audio469709.this.getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio469709.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + Audio469709.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline + Audio469709.this.getString(R.string.metadata_max_listeners, result.maxListeners) + newline + Audio469709.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio469709.this.trackInfoTitle = item.title;
                        Audio469709.this.trackInfoShoutcast = "";
                    }
                    // Tag fields are cleared, so onPrepareDialog hides the artist, album and year
                    // sections for items shown this way.
                    Audio469709.this.trackInfoArtist = "";
                    Audio469709.this.trackInfoAlbum = "";
                    Audio469709.this.trackInfoYear = "";
                    Audio469709.this.trackInfoDescription = item.description;
                    // New content starts at the top; onSaveInstanceState records any later scroll.
                    Audio469709.this.trackInfoScrollY = 0;
                    Audio469709.this.showingTrackInfo = true;
                    Audio469709.this.showDialog(2);
                    Audio469709.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running fetch without showing anything.
     */
    void clearTrackInfoRequest() {
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Shuffle on keeps the current drawable and tints it with primaryColor. Sequential and any
     * other mode restore the plain shuffle icon and tint it with secondaryColor. A missing
     * indicator view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both this list and the service's list, then updates the indicator,
     * stores the mode under PLAYLIST_MODE (which getShuffleModeOrDefault reads first), and shows
     * toastText if it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to shuffle reorders the list right away.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this list's, or
                // when this list is null, so a list whose order already matches is not shuffled a
                // second time.
                if (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat icon and differ only in tint, primary or secondary;
     * ONE_TRACK uses the repeat-one icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this one, so the final tint is
                    // primaryColor in SRC_IN mode.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and this list, redraws the indicator, and stores the mode
     * under REPEAT_MODE, which getRepeatModeOrDefault reads first. A null or empty toastText, as
     * the options-menu paths pass, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while the service plays and its
     * list is this one, play otherwise. So a service playing another screen's list still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingFile = isPlaying && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlayingFile ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlayingFile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null url, so a live item without a uri skips the station request too.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * First step of setting a sound when canWriteSettings is false. Once the user agrees, it opens
     * the system screen for this package's write-settings permission with request code 50, and
     * onActivityResult continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelvitix.henriqueejulianooffline"));
                        Audio469709.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio469709.this.pendingPermissionType = -1;
                        Audio469709.this.pendingPermissionPosition = -1;
                        break;
                    default:
                        Audio469709.this.pendingPermissionType = -1;
                        Audio469709.this.pendingPermissionPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio469709.this.pendingPermissionType = -1;
                Audio469709.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's place in it. If the
     * service holds the same list (isSame) but not an identical one, the current track carries
     * over. The service's index is kept when its item matches the service's current item;
     * otherwise the current item is looked up in the new list, first as an item and then by uri.
     * If the service holds a different list, it is left untouched and nothing is handed over; with
     * no list in the service, the new one is handed over directly.
     */
    private void attachPlaylistToService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before the isIdenticalTo and isSame comparisons that follow.
                Playlist.prepareCompare();
                // The comparison uses the field, not the argument. Both callers pass
                // this.playlist, so they refer to the same list.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but its current item now sits at row 5 of
                    // the reloaded list. The mismatch triggers the lookup, which finds 5.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that wasn't found (-1) or is out of range leaves the new list's own
                    // current index as it is.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's playback state into the list before the list is handed
                // over.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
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

    /**
     * paletteSwatch -1 means no swatch: primaryColor then comes from the contrast color of the
     * toolbar_theme attribute, if the theme has one. secondaryColor starts equal to primaryColor
     * and is derived from it when a toolbar theme exists. Play, pause, prev, next, title and both
     * time labels get primaryColor. Shuffle and repeat get secondaryColor whatever their mode,
     * until updateShuffleIndicator or updateRepeatIndicator next applies the tint for the mode.
     */
    private void applyThemeColors(int paletteSwatch) {
        int toolbarTheme;
        TextView currentTimeText;
        TextView timeText;
        if (paletteSwatch == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                paletteSwatch = ThemeUtils.getContrastColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
                this.primaryColor = paletteSwatch;
            }
        } else {
            this.primaryColor = paletteSwatch;
        }
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), this.primaryColor);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView) this.findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Final step of setting a sound. type is a RingtoneManager type, which getSoundTypeName needs
     * for its messages. The method checks, in order, external storage, the playlist, the row, live
     * streams and, for a ringtone only, phone service; each failure shows a long toast. On
     * success, SetRingtoneService receives the item, the list's folder and the type, and its
     * RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            String errorMessage;
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        errorMessage = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        errorMessage = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorMessage = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                errorMessage = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and drops the text if the layout has no such view;
     * setCurrentTimeText below works the same way and shares its view with the blink timer.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Plays the track at row position: marks it current in this list, hands the list to the
     * service with autoplay off, and sends the service's play action with TRACK_INDEX. Nothing is
     * sent until both an adapter item at that row and the service exist, which is why autoplay
     * waits for refreshTrackList or onServiceConnected.
     */
    private void playTrackAt(int position) {
        Intent playIntent;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so the row must already be in the displayed list.
        AudioItem playingItem = adapter != null ? adapter.getItem(position) : null;
        if (playingItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // If the service isn't bound yet, the same intent binds it and onServiceConnected
            // refreshes the UI; otherwise the UI refreshes now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types and throws for anything else, including the
     * menu code 3.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Stores the text even when the view is missing, so the text survives in the saved state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager service to build the list from the four resource arrays and then save it to
     * the playlist file. The starting list, which carries the name, expand policy, saved modes and
     * owner class, goes through the manager's loaded-playlist slot rather than the intent.
     * Completion arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING, and either
     * one stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio469709_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio469709/" + "playlist_2";
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModeOrDefault();
        builder.repeatMode = this.getRepeatModeOrDefault();
        builder.ownerClassName = this.getClass().getName();
        Audio469709_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469709_track_files);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469709_track_titles);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469709_track_descriptions);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469709_track_types);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", "Audio469709_playlist.json");
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current list. It creates the adapter on the first call and swaps in the list
     * afterwards, restores the saved scroll row, and starts a cache sync. Pending autoplay runs
     * only once the service is bound, and only when the service is stopped or paused on a
     * different list, so playback already running is not interrupted. When the service is present,
     * the request is dropped after this check whether or not it played.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The activity serves as the adapter's context, click listener and context-menu
            // listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio469709));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        // The playlist has arrived
        this.startCacheSync();
        if (this.playlist != null) {
            if (this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    // Example: the service is paused on another screen's list, so
                    // differentExistingPlaylist is true and the track plays here. Paused on this
                    // same list, the service stays paused.
                    boolean differentExistingPlaylist = !this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && differentExistingPlaylist)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean differentExistingPlaylist = !this.playlist.isSame(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && differentExistingPlaylist)) {
                        this.playTrackAt(0);
                    }
                } else {
                    // Nothing is pending: return before clearing autoPlayPending.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in this named file. The list scroll in saveListScroll uses getPreferences, which
     * is keyed to this activity's class.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.pelvitix.henriqueejulianooffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode already substitutes OFF for a missing key, so the list, the service and the
     * hard default are consulted only when it returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode;
        mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode;
        mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant;
     * loadShuffleMode behaves the same for ShuffleMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row stored by saveListScroll, or row 0 if none is stored.
     */
    private void restoreListScroll() {
        int position;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible or the list is
     * empty, becomes 0. It also records the list's playerState and current index. It runs on pause
     * and before a refresh.
     */
    private void saveListScroll() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates: true only when the service exists, this list exists, and the
     * service's list is the same one by isSame. It tests which list the service holds, not whether
     * it plays, so a stopped service holding this list also passes.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean samePlaylist = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            }
        }
        return samePlaylist;
    }

    /**
     * Before API 23 there is no runtime check, so the result is true; from API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with the progress layout. If the menu isn't built yet, it
     * records the request and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any animation still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up again on each call
     * because onStop clears it. When the service holds this list, the bar is enabled and, once the
     * track is prepared, takes the duration as its max and the current position as progress.
     * Otherwise everything resets to 0:00, the title shows no_track, play is shown and blinking
     * stops.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before preparation the duration isn't known, so only the progress resets.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet, so a title
                    // set by a broadcast stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    String text;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        text = TimeFormat.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the once-a-second progress loop.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek; progress that code sets arrives with fromUser false and is
                // ignored. If the service has moved to another list by drag time, only the label
                // moves.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio469709.this.audioService != null) {
                            if (Audio469709.this.isPlayingCurrentPlaylist()) {
                                Audio469709.this.audioService.seekTo(progress);
                            }
                            Audio469709.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The rows are redrawn after the reset.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves through the manager service: the list goes into the manager's loaded-playlist slot and
     * the SAVE intent names the file. The PLAYLIST_SAVED reply reaches the receiver, which ignores
     * it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.action.SAVE", null, this, Audio469709_PlaylistManager.class);
        intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", "Audio469709_playlist.json");
        Audio469709_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The view is made visible again, so the time isn't left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null) {
            if (this.currentTimeView != null) {
                this.blinkTimer.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            Audio469709.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each item's group is its action code and its id is the
     * row position, which onContextItemSelected reads back. The ringtone entry appears only on
     * devices with phone service, matching the check in setAsSound. Nothing is added for an
     * invalid row.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio469709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio469709.parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is pending,
     * setting the sound continues with the storage-permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionPosition != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent playIntent;
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts at the list's current index, or
                // at 0 when there is no list.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Audio469709.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this list, prev and next go to the service. Otherwise
                // they only move this list's current index and redraw the rows, without starting
                // playback.
                if (this.isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches row menu items by group, with the item id as the row. Groups 1 to 3 set a sound
     * in three steps: write-settings permission, storage permission, then setAsSound. Group 4
     * shares the track, 6 shows track info, and 11 to 19 drive playback and the download cache.
     * Unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedPosition = item.getItemId();
        if (selectedPosition == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Without the write-settings permission, the request detours through the
                    // system screen and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(1, selectedPosition);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(2, selectedPosition);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selectedPosition);
                    } else {
                        requestWriteSettingsPermission(3, selectedPosition);
                    }
                }
                break;
            case 4:
                String text;
                Intent shareIntent = null;
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(selectedPosition);
                        if (trackItem != null) {
                            text = this.describeTrack(trackItem);
                            // An item that yields no description, such as one with neither title
                            // nor uri, shares the app's title instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, this.appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            text = this.getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        text = this.getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(selectedPosition);
                    if (trackItem != null) {
                        // onPrepareDialog for the progress dialog starts the fetch for
                        // pendingTrackItem.
                        this.pendingTrackItem = trackItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(selectedPosition);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.next.
                            // Intents that differ only in extras count as equal, so with a reused
                            // code and flags 0, getService would return an earlier PendingIntent
                            // that still holds its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = trackItem.title;
                            // The play intent is wrapped in a PendingIntent and handed to the
                            // cache download. It carries the row, the list id, the manager prefix,
                            // an optional title, and a second PendingIntent that loads the
                            // playlist file.
                            Intent playIntent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", selectedPosition);
                            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_MANAGER_PREFIX", Audio469709_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio469709_PlaylistManager.createLoadIntent(this, "Audio469709_playlist.json");
                            playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is bound, the call goes to it directly;
                                // otherwise the same request is sent as a DOWNLOAD intent with
                                // AUTOPLAY true.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                Audio469709.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(selectedPosition);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.type.isLiveStream()) {
                            // Download only: the unbound path sends AUTOPLAY false and no play
                            // intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(trackItem.uri);
                            } else {
                                intent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this does nothing.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(selectedPosition);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                this.playTrackAt(selectedPosition);
                Audio469709.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause (16) and stop (17) act only on the row the service is currently
                    // playing from this list.
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Restart: for the current row, seek to 0 and reset its cached progress; for any
                // other row, only the cached progress is reset, which needs the cache service. The
                // rows are redrawn when anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedPosition)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemSource(selectedPosition), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemSource(selectedPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(selectedPosition);
                    if (trackItem != null) {
                        // Deletes the cached file, directly or through a DELETE intent when the
                        // cache service isn't bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            intent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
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
     * Sets up the views, restores dialog and status state, then obtains the playlist. When the
     * resource arrays need no expansion, the list is built directly from them. Otherwise it comes
     * from the manager service, either through a load here or, when the manager is already loading
     * or expanding, through the broadcast of that run. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio469709_activity_title);
        ViewStub musicControlsViewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout declares instead of replacing it.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // audio_main must contain R.id.recycler: setHasFixedSize would throw otherwise, and later
        // code uses recyclerView without checks.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppTitles.getDefaultTitleId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A fetch in progress (GettingTrackInfo) also counts as restoring the dialog: the
            // managed progress dialog is shown again after recreation, and onPrepareDialog
            // restarts the fetch.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list.
        if (!Audio469709_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469709_track_types, R.array.Audio469709_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A one-day max age; while a track info dialog is shown or being restored, 0 is
                // passed instead.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                // A list that needs no expansion is built synchronously here and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio469709/" + "playlist_2";
                builder = builder.fromResources(this, R.array.Audio469709_track_files, R.array.Audio469709_track_titles, R.array.Audio469709_track_descriptions, R.array.Audio469709_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = this.getShuffleModeOrDefault();
                builder.repeatMode = this.getRepeatModeOrDefault();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start the flags must be computed here; after recreation they came from
            // the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio469709_track_types, R.array.Audio469709_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows the refresh animation, which begins once the menu exists.
            if (Audio469709_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the colors from the theme until a swatch arrives in onToolbarSwatchReady.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs once. The activity caches them, so onPrepareDialog sets
     * their contents on each show. Id 2 is the track-info dialog; id 3 is the progress dialog
     * shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing with OK or back clears showingTrackInfo, so the dialog isn't
                        // restored after recreation.
                        Audio469709.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio469709.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it anew.
                        if (Audio469709.this.pendingTrackTask != null) {
                            Audio469709.this.pendingTrackTask.cancel(true);
                            Audio469709.this.pendingTrackTask = null;
                            Audio469709.this.pendingTrackItem = null;
                            Audio469709.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When enabled, the share action is forced into the toolbar; otherwise it is removed. The
     * refresh action stays only when needRefreshAction is set, and an animation requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareButtonEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the service reference; onStop has already unbound it.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        String text;
        Intent shareIntent;
        switch (itemId) {
            // The item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshTrackList can restore it
                // afterwards.
                this.saveListScroll();
                this.expandPlaylist();
                Audio469709.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a list exists; otherwise the base
                // class receives them.
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.share:
                // Share prefers what the service is playing, even from another list: its
                // now-playing text wrapped in listening_to, plus the uri when shareable. Without a
                // prepared service, it describes this list's current track. Example: now playing
                // "Song" with a shareable uri u gives listening_to("Song"), a space, then u.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    } else {
                        text = "";
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                } else {
                    text = "";
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppTitles.getTitle(this, this.appNameRes));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false for the shuffle items, so the base class also receives them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and list state are written on every pause.
        this.saveListScroll();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five sections (artist, album, year, station info, description)
                // appears only when its text is non-empty; the title falls back to
                // track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                    } else {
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
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                    } else {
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
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                    } else {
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
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                    } else {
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
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                                // Posted so the scroll runs after the new text is laid out, since
                                // the ScrollView can only scroll as far as its current content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio469709.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                }
                break;
            // Starts fetching info for pendingTrackItem each time the progress dialog is prepared,
            // including after recreation. Live streams go to Downloader for station data, assets
            // are read from the list's asset folder, and other items are fetched by uri. The
            // listener objects built here receive the results.
            case 3: {
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream, the station info request is skipped when its uri
                        // equals lastBadUrl. The dialog then shows only the title and
                        // description.
                        if (this.isDifferentFromLastBad(item.uri)) {
                            this.pendingTrackItem = item;
                            Downloader shoutcastTask = new Downloader(new Audio469709DownloadListener(this, item));
                            this.pendingTrackTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, DownloadResult.empty());
                        }
                        break;
                    }

                    this.pendingTrackItem = item;
                    TrackInfoListener updater = new Audio469709TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(updater);
                        this.pendingTrackTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A restored dialog can come before the list; the list's folder is
                            // then its name.
                            String trackFolder = this.playlist != null ? this.playlist.folder : "Audio469709/" + "playlist_2";
                            if (trackFolder != null && !"".equals(trackFolder)) {
                                // Example: folder "Audio469709/playlist_2" and uri "a.mp3" open
                                // "Audio469709/playlist_2/a.mp3"; a null or empty folder opens the
                                // uri unchanged.
                                uri = trackFolder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio469709TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(updater);
                        this.pendingTrackTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Audio469709TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu items that match the current modes; any repeat mode other than ALL_TRACKS
     * or ONE_TRACK checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode mode;
        boolean isShuffleOff;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item;
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                isShuffleOff = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                int itemId = isShuffleOff ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                mode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu codes from setSoundWithPermission. On a grant they map to
     * RingtoneManager types for setAsSound, using the stored row; a refusal does nothing. Pending
     * state is cleared after every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Alarm: request code 3 maps to RingtoneManager.TYPE_ALARM.
                    this.setAsSound(this.pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Applies only to expandable lists and reads the manager's last status: EXPANDED runs a new
     * expansion, SAVED reloads the file with a one-day max age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio469709_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The dialog's live scroll offset is read from the view, so
     * a rotation keeps the reading position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with the START action and the cache service, then registers the three
     * local receivers once each. onStop unregisters them and nulls the fields, so they pair up
     * across start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a later onStart from binding again before the first connection
        // arrives.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Started as well, so downloads still finish into the cache index after this screen unbinds
        this.startService(new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.START", null, this, AudioCacheService.class));
        // Four receivers follow: player state, ringtone results, playlist manager results, and the
        // cache index being loaded.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        // Shows the reset state until onServiceConnected refreshes the bar.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio469709_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        this.unbindService(this.cacheConnection);
        // A bind still in flight is released too; onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onServiceConnected starts it again while paused
        this.stopBlinking();
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // The cached views are dropped, and the setters look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar swatch of -1 leaves the music controls background as it is. themeSwatch goes to
     * applyThemeColors, where -1 means deriving the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeSwatch) {
        if (toolbarSwatch != -1) {
            this.toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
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
     * Reconciles the cache index with this list off the UI thread and reports whether any entry
     * changed; if so, onPostExecute redraws the rows. activity must be set before execute, as
     * startCacheSync does. Once cancelled, the loop stops before its next item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469709 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean autoDownload;
            int i;
            AudioItem item;
            String uri;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache disabled, useCache is false and no file counts as present, so
                // every pinned entry is unpinned and every downloaded one is reset to NONE.
                boolean useCache = CachePreferences.isCacheEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();
                boolean matchesCurrent;
                AudioItem currentItem;
                if (activity.audioService != null) {
                    matchesCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // currentItem is the empty item when the service plays another list, so no row
                    // matches it.
                    currentItem = matchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    i = 0;
                    while (i < count && !this.isCancelled()) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                boolean fileExists;
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned entry stays pinned only while its cache file exists.
                                if (cacheItem.pinned) {
                                    fileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, except
                                // live streams and items that aren't cacheable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the current track may stay PLAYING or STREAMING; any
                                    // other entry in either state becomes STOPPED.
                                    if (!matchesCurrent || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // entry unchanged.
                            if (matchesCurrent && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the player service, only the pin and download checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    i = 0;
                    while (i < count && !this.isCancelled()) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists;
                                    fileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists;
                                    fileExists = useCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            RecyclerView.Adapter adapter;
            boolean itemsChanged = (Boolean) result;
            // Redraws only when something changed, the task wasn't cancelled, and the list view
            // exists.
            if (!this.isCancelled() && itemsChanged && activity.recyclerView != null) {
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors player broadcasts into the bar, but only while the service holds this list;
     * otherwise every action is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService.PlaybackState newState;
            String action = intent.getAction();
            if (!Audio469709.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws on a
                // null or unknown name.
                newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing makes the now-playing text the title, shows the pause button and
                    // resets the time.
                    case Preparing:
                        if (Audio469709.this.audioService != null) {
                            Audio469709.this.setTrackTitle(Audio469709.this.audioService.getNowPlayingText());
                        }
                        Audio469709.this.updatePlayPauseButtons(true);
                        Audio469709.this.stopBlinking();
                        if (Audio469709.this.seekBar != null) {
                            Audio469709.this.seekBar.setProgress(0);
                        }
                        Audio469709.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio469709.this.seekBar == null) {
                            Audio469709.this.seekBar = (SeekBar) Audio469709.this.findViewById(R.id.seekbar);
                        }
                        if (Audio469709.this.seekBar != null) {
                            Audio469709.this.seekBar.setProgress(0);
                        }
                        Audio469709.this.setCurrentTimeText("0:00");
                        Audio469709.this.updatePlayPauseButtons(false);
                        Audio469709.this.stopBlinking();
                        // Stopped blanks a real title but leaves no_track, or no title, as it is.
                        if (!(Audio469709.this.statusText == null || Audio469709.this.statusText.equals(Audio469709.this.getString(R.string.no_track)))) {
                            Audio469709.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio469709.this.updatePlaybackUi();
                        Audio469709.this.updatePlayPauseButtons(true);
                        Audio469709.this.stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        Audio469709.this.updatePlayPauseButtons(false);
                        if (Audio469709.this.blinkTimer != null) {
                            Audio469709.this.blinkTimer.start();
                            break;
                        }
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio469709.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio469709.this.seekBar != null) {
                    int position = intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.SEEK_POSITION", 0);
                    Audio469709.this.seekBar.setProgress(position);
                    Audio469709.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text that would
                // replace a real title blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio469709.this.getString(R.string.no_track);
                } else if (Audio469709.this.audioService != null && Audio469709.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio469709.this.statusText != null && !Audio469709.this.statusText.equals(Audio469709.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio469709.this.setTrackTitle(nowPlayingText);
            } else if (!"com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED".equals(action) && "com.pelvitix.henriqueejulianooffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio469709.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            // syncService must be computed before this.playlist is replaced. It is true when the
            // service has no list or holds the same list as the one shown until now.
            if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = Audio469709.this.audioService != null && (Audio469709.this.audioService.getPlaylist() == null || Audio469709.this.audioService.getPlaylist().isSame(Audio469709.this.playlist));
                Playlist.RepeatMode repeatMode = Audio469709.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio469709.this.getShuffleModeOrDefault();
                Playlist playlist = Audio469709_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio469709.this.playlist = playlist;
                    // The saved modes override whatever the file held.
                    Audio469709.this.playlist.repeatMode = repeatMode;
                    Audio469709.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService carries the service's current track into the new
                    // list before the adapter shows it.
                    Audio469709.this.attachPlaylistToService(Audio469709.this.playlist);
                    Audio469709.this.refreshTrackList();
                    Audio469709.this.updateShuffleIndicator(Audio469709.this.getShuffleModeOrDefault());
                    Audio469709.this.updateRepeatIndicator(Audio469709.this.getRepeatModeOrDefault());
                    Audio469709.this.savePlaylist();
                    // A service that had no list, or the previous one, is given the new one; a
                    // service on another list keeps its own.
                    if (syncService) {
                        Audio469709.this.audioService.setPlaylist(Audio469709.this.playlist);
                        Audio469709.this.audioService.startPosition = 0;
                    }
                    Audio469709.this.updatePlaybackUi();
                    if (Audio469709.this.audioService != null) {
                        if (Audio469709.this.isPlayingCurrentPlaylist()) {
                            if (Audio469709.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio469709.this.blinkTimer != null) {
                                Audio469709.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from the resources.
                Audio469709.this.expandPlaylist();
            } else if ("com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for PLAYLIST_LOADED, without saving here, because the expand
                // request already asked the manager to save. The refresh animation stops even if
                // no list came back.
                boolean syncService = Audio469709.this.audioService != null && (Audio469709.this.audioService.getPlaylist() == null || Audio469709.this.audioService.getPlaylist().isSame(Audio469709.this.playlist));
                Playlist.RepeatMode repeatMode = Audio469709.this.getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = Audio469709.this.getShuffleModeOrDefault();
                Playlist playlist = Audio469709_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Audio469709.this.playlist = playlist;
                    Audio469709.this.playlist.repeatMode = repeatMode;
                    Audio469709.this.playlist.shuffleMode = shuffleMode;
                    Audio469709.this.attachPlaylistToService(Audio469709.this.playlist);
                    Audio469709.this.refreshTrackList();
                    Audio469709.this.updateShuffleIndicator(Audio469709.this.getShuffleModeOrDefault());
                    Audio469709.this.updateRepeatIndicator(Audio469709.this.getRepeatModeOrDefault());
                    if (syncService) {
                        Audio469709.this.audioService.setPlaylist(Audio469709.this.playlist);
                        Audio469709.this.audioService.startPosition = 0;
                    }
                }
                Audio469709.this.stopRefreshAnimation();
            } else if (!"com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelvitix.henriqueejulianooffline.Audio469709.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Audio469709.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache index has loaded (LOADED is the one action registered)
            Audio469709.this.startCacheSync();
        }
    }

    /**
     * Runs the CacheSyncTask again. The cache index loads and the playlist arrives in either
     * order, so both start it, and the last one finds both there.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // A new task is built each time, since an AsyncTask can run only once; activity is
        // assigned before execute because doInBackground reads it.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }
}
