/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast. The playlist in use lives in a static field, replaced only by a
 * successful load or expand or by setCurrentPlaylist. Each status change is stored both in an
 * instance field and in SharedPreferences, so the static query methods work without a running
 * instance. CANCEL is acted on in onStartCommand on the main thread, where it flags the in-flight
 * file or builder that the worker checks after each step. EXPAND and SAVE work on the current
 * playlist, so a LOAD or setCurrentPlaylist must come first.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469706_PlaylistManager extends IntentService
{
  /**
   * Static, so the value outlives any one service instance for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL intent, and never reset for the life of this instance.
   */
  private volatile boolean cancelled;

  public Audio469706_PlaylistManager()
  {
    super("Audio469706_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
   * positive value. Without this extra, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.action.LOAD", null, context, Audio469706_PlaylistManager.class);
    intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * The status comes from SharedPreferences, so it reflects the last write even after the service
   * has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile == null)
      return playlist;
    try
    {
      // The time is taken before loading, so the time spent loading does not count toward the
      // file's age.
      long currentTime = System.currentTimeMillis();
      this.playlistFile.load(this, fileName);
      // A load that is cancelled but has not failed sets no status here and returns null.
      // onHandleIntent's cancel check then reports it.
      if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
      {
        long timeSinceFileUpdated = currentTime - this.playlistFile.timestamp;
        // The file counts as stale if it is older than the limit or has a timestamp in the future.
        // For example, with a one-day limit, a file two days old sets STALE and returns null.
        if ((maxAgeMilliseconds > 0L) && ((timeSinceFileUpdated < 0L) || (timeSinceFileUpdated > maxAgeMilliseconds)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.playlistFile.read(this);
        setStatus(PlaylistStatus.FRESH);
        // The audio service is told about the playlist before onHandleIntent stores it in
        // currentPlaylist.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.playlistFile.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so its catch has to come first to be
      // reachable.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.";
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Readers see the last status any instance wrote, even after the
    // service stopped.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager", Context.MODE_PRIVATE);
    // valueOf throws an exception for a name that is not an enum constant. The only writer here,
    // putStatus, stores name() values.
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The current status is sent as the reason, so callers call setStatus before this method. The
   * file name and playlist id extras are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences == null)
      return;
    SharedPreferences.Editor prefsEditor = preferences.edit();
    if (prefsEditor != null)
    {
      prefsEditor.putString(key, value.name());
      // commit writes synchronously on the worker thread, so readStatus sees the new value as soon
      // as it returns.
      prefsEditor.commit();
    }
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty name, is reported as ERROR_SAVING without touching any
    // file.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.playlistFile = new Playlist.PlaylistFile(playlist);
    if (this.playlistFile == null)
      return;
    try
    {
      this.playlistFile.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fileName);
      // The return on success makes the lines after the catch the failure path only.
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field feeds broadcasts and onDestroy, and the preference feeds the static readers, so
    // the two are set together.
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast depends on this, and onCreate runs before any intent is handled.
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An unfinished load is marked cancelled, but a running save is left alone so that the file is
    // not cut off midway.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isRunning()) || (this.playlistFile.isPending())))
      this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set before the name is checked, so isLoadingOrExpanding is true for the whole
      // request.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME");
      long maxAgeMilliseconds = intent.getLongExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
      Intent broadcastIntent;
      // Cancellation is checked after loading returns and overrides whatever status loadPlaylist
      // set, even FRESH.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the broadcast, so receivers calling
          // getCurrentPlaylist get the new playlist.
          currentPlaylist = loadedPlaylist;
          broadcastIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", fileName);
          broadcastIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
        }
      }
      else
      {
        // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoadedBroadcastIntent = new Intent();
        notLoadedBroadcastIntent.setAction("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedBroadcastIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedBroadcastIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedBroadcastIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedBroadcastIntent);
      }
      return;
    }
    else if ("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The static playlist is read once, and this snapshot is what gets expanded.
      Playlist playlistToExpand = currentPlaylist;
      Playlist newPlaylist;
      if (playlistToExpand == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlistToExpand.id;
      // These extras name string-array resources, read below as four parallel arrays of file
      // names, titles, descriptions and track types.
      int filesResId = intent.getIntExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveFileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME");
      // Saving needs the SAVE_AFTER_EXPANDING flag and a name that is not empty. A null name still
      // passes this test, and savePlaylist then reports ERROR_SAVING.
      boolean shouldSaveExpandedList = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      }
      else if (playlistToExpand != null)
      {
        Resources resources = getResources();
        if (resources == null)
        {
          newPlaylist = null;
        }
        else
        {
          // The new playlist keeps the id, name, folder, owner class, expand policy and extra of
          // the current one, and gets its tracks from the resource arrays.
          this.expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
          if (this.expander == null)
          {
            newPlaylist = null;
          }
          else
          {
            String[] fileNames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.folder = playlistToExpand.folder;
            this.expander.ownerClassName = playlistToExpand.ownerClassName;
            this.expander.expandPolicy = playlistToExpand.expandPolicy;
            this.expander.extra = playlistToExpand.extra;
            newPlaylist = this.expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
          }
        }
      }
      else
        newPlaylist = null;
      // A CANCEL that arrives while tracks are being added is caught here, after the build.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (newPlaylist != null)
      {
        // If a save follows, the status moves on to SAVING and then SAVED or ERROR_SAVING, so
        // later readers see the result of the save and not EXPANDED.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null)
        {
          Intent expandBroadcastIntent = new Intent();
          expandBroadcastIntent.setAction("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandBroadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = newPlaylist;
          expandBroadcastIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
          this.broadcaster.sendBroadcast(expandBroadcastIntent);
        }
        if (shouldSaveExpandedList)
          savePlaylist(newPlaylist, saveFileName);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist may replace SAVING with ERROR_SAVING at once if there is no current playlist
      // or no file name.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    if ("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.action.CANCEL".equals(action))
      return;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches a
    // request already being handled. It sets the flag, marks the file cancelled, cancels the
    // builder, and asks the service to stop.
    if ((intent != null) && ("com.pelvitix.henriqueejulianooffline.Audio469706.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
