/*
 * Plays one playlist track at a time through a single MediaPlayer, driven by start intents and by
 * bound callers. onStartCommand routes each action. A PLAY either waits for a playlist from a
 * manager (loadAndPlay, the static hooks and a PLAYLIST_LOADED broadcast), resumes the paused
 * track, or calls play. play picks an asset, a cached file or the URL as the source and prepares
 * it asynchronously. onPrepared starts playback, onCompletion moves to the next track and onError
 * stops. Every state change goes through setState, which copies the state into the playlist,
 * enters or leaves the foreground, and broadcasts it. The static volatile pending fields are
 * shared between the main thread and the managers' worker threads.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist.
 * <p>Bound with the START action; started with PLAY (extras TRACK_INDEX, PLAYER_TYPE and, from
 * download-and-play, PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE, PLAYLIST_LOAD_INTENT), PAUSE,
 * STOP, NEXT and PREVIOUS. Reports through local broadcasts (category DEFAULT): STATE_CHANGED,
 * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.</p>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; setState leaves the foreground status
     * unchanged in this state.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Actions, extras and broadcasts all share this prefix, including the managers' playlist id
     * extra.
     */
    private static final String PREFIX = "com.pelvitix.henriqueejulianooffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The playlist id extra of the playlist managers' broadcasts. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The audio cache index shared by the screens. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio";
    /**
     * A fixed id, so each startForeground replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 4697;

    /**
     * A PLAY for a playlist the service does not hold waits for this id. The managers call the
     * static hooks on their worker threads, hence volatile.
     */
    private static volatile String pendingPlaylistId;
    /**
     * The manager's load intent; onPlaylistExpanded sends it again.
     */
    private static volatile PendingIntent pendingLoadIntent;
    /**
     * Written by onPlaylistLoaded on a worker thread and read by the load receiver on the main
     * thread.
     */
    private static volatile Playlist pendingPlaylist;

    /** Start offset (ms) of the next play; reset once used. */
    public int startPosition;

    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Used only while no playlist is held; setRepeatMode also writes it into the playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    /**
     * Echoed in every state broadcast; a PLAY without the extra keeps the previous value.
     */
    private int playerType;
    /**
     * Not reset by clearPendingPlay, so the load receiver can still read it after clearing.
     */
    private int pendingTrackIndex;
    /**
     * Shown by getNowPlayingText while no track is loaded yet.
     */
    private String pendingTitle;
    private BroadcastReceiver playlistLoadedReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, so older systems skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The player type stays the same when the PLAY omits it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load happens only when all three download-and-play extras are present and the held
            // playlist has a different id. Otherwise the id is ignored and the held playlist
            // plays.
            if (playlistId != null && managerPrefix != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, managerPrefix, loadIntent, index, intent.getStringExtra(EXTRA_TITLE));
            } else if (state == PlaybackState.Paused && playlist != null
                    && (index == -1 || AudioItem.areSame(playlist.getItem(index), currentItem))) {
                // Paused on index 2: a PLAY with index 2 or no index resumes here, while index 3
                // restarts through play.
                resume();
            } else {
                // Without an index, the playlist's current index is used, raised to 0 when it is
                // -1. With no playlist this is play(0), which stops because there is no item.
                play(index != -1 ? index : (playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                // play reads the index that next just set; if no item is there, play stops.
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // A killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Unregisters any waiting load receiver and clears the static pending fields before the
        // service goes away.
        clearPendingPlay();
        super.onDestroy();
    }

    /** A manager loaded a playlist (worker thread); kept when a PLAY waits for its id. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Lists with any other id are ignored, so a load the PLAY is not waiting for never
        // replaces the awaited one.
        if (playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId)) {
            pendingPlaylist = playlist;
        }
    }

    /**
     * A manager expanded a playlist (worker thread): a PLAY waiting for its id asks for the list
     * again, which the manager then loads after it has saved the expanded one.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // Read once into a local, because clearPendingPlay on the main thread can null the field
        // between the check and the send.
        PendingIntent loadIntent = pendingLoadIntent;
        if (playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId) && loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; the track being played (getCurrentItem) plays on. */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            // The old playlist no longer mirrors this player's state.
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist takes the current state at once, even while the track from the
            // previous playlist keeps playing.
            playlist.playerState = state;
            if (autoPlay) {
                play(Math.max(playlist.getCurrentIndex(), 0));
            }
        }
    }

    /** When set, setPlaylist starts playing the new playlist at its current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: playing or paused. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** True when the current track plays from a URL, false for an asset or a cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            return currentItem.title;
        }
        // While a playlist load is pending, this is the PLAY's TITLE; otherwise it is empty.
        return pendingTitle != null ? pendingTitle : "";
    }

    public int getDuration() {
        // Also -1 while Preparing, because the player may not know the duration yet.
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Seeks the loaded track, or sets where the next play starts. */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        } else {
            // onPrepared applies this once; zero or negative values are ignored there.
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins over the stored fallback.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters let callers build control intents without access to the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Sends the manager's load intent and plays index once that playlist arrives. */
    private void loadAndPlay(final String playlistId, String managerPrefix, PendingIntent loadIntent,
                             int index, String title) {
        // Drops any earlier wait, so only one receiver and one pending id exist at a time.
        clearPendingPlay();
        pendingPlaylistId = playlistId;
        pendingLoadIntent = loadIntent;
        pendingTrackIndex = index;
        pendingTitle = title;
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = pendingPlaylist;
                // onPlaylistLoaded kept only a list with the awaited id
                if (loaded != null && playlistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))) {
                    // Clearing first unregisters this receiver, so a second broadcast for the same
                    // id cannot replay the track.
                    clearPendingPlay();
                    setPlaylist(loaded);
                    play(pendingTrackIndex);
                }
            }
        };
        // The filter accepts this action with the DEFAULT category or with no category.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            sendError(e.toString());
        }
    }

    private void clearPendingPlay() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        pendingPlaylist = null;
        pendingTitle = null;
    }

    /** Prepares the playlist's item at index; onPrepared starts it. */
    private void play(int index) {
        // With no playlist, or no item at this index, playback stops instead of opening anything.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index is stored before the open, so NEXT and PREVIOUS continue from here even when
        // the open fails.
        playlist.setCurrentIndex(index);
        // The old player is released before the new one is made, so at most one MediaPlayer
        // exists.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path is the playlist folder joined to the uri, for example folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    // The offset and length restrict playback to this asset's range within the
                    // descriptor; the finally block closes the descriptor after setDataSource.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else {
                String cachedPath = getCachedFilePath(item.uri);
                // An item that is not in the cache is streamed from its uri.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
        } catch (IOException e) {
            // On an open failure currentItem still names the failed item, but there is no player
            // and the state is Stopped.
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.err_opening_file, item.uri));
            return;
        }
        // Sent before preparing, so listeners show the new track during Preparing.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        setState(PlaybackState.Preparing);
        // Returns at once; onPrepared or onError comes later on the main thread.
        player.prepareAsync();
    }

    /** The downloaded file of uri in the shared audio cache, or null. */
    static String getCachedFilePath(String uri) {
        // The cache index is looked up by the file name shared with the screens; a missing cache
        // counts as not downloaded.
        AudioCacheMap cache = AudioCacheService.getCache(AUDIO_CACHE_FILENAME);
        if (cache != null && cache.isDownloaded(uri)) {
            return cache.getFilePath(uri);
        }
        return null;
    }

    private void resume() {
        // Needs a live player; onStartCommand calls this only in the Paused state, which play has
        // reached.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // A pause during Preparing, Paused or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // The playlist and currentItem are kept, so a later PLAY can start again from the same
        // index.
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The offset is cleared once it is used, so the next track starts at 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Advances by the playlist's repeat and shuffle rules; the end of the list (no current index)
     * stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stop();
            return;
        }
        // play stops when next leaves no item at the current index, which ends the list.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        play(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // When no item is loaded, the error message shows an empty uri.
        String uri = currentItem != null ? currentItem.uri : "";
        stop();
        sendError(getString(R.string.err_opening_file, uri));
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing is reached only through play, which needs a playlist, so buildNotification
            // has one. Each call rebuilds the notification with the current text.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            // Preparing keeps the current foreground status, so switching tracks does not remove
            // the notification.
            stopForeground(true);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // The state is sent as its enum name, for example "Paused".
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // The category matches receivers that register for DEFAULT, such as this service's load
        // receiver.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The ongoing notification; a tap opens the playlist's screen. */
    private android.app.Notification buildNotification() {
        Intent open = new Intent();
        // The notification tap opens the activity class that the playlist names.
        open.setClassName(this, playlist.ownerClassName);
        open.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
