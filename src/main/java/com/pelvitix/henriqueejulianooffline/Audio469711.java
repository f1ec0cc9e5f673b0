/*
 * Shows one audio playlist in a RecyclerView with a player bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * from resource arrays in onCreate or, when expandable, loaded or expanded by the
 * Audio469711_PlaylistManager service, whose result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves, unbinds and unregisters them, so service callbacks and broadcasts reach the screen
 * between those two calls. Playback changes flow back through AudioServiceReceiver and
 * refreshPlaybackUi, which reads the service directly. Shuffle and repeat modes are stored in
 * shared preferences and written to both the screen's playlist and the service's. Row context
 * menus set a track as ringtone, notification or alarm sound after a settings and a storage
 * permission step, share it, look up its info through two dialogs, or manage its cached copy.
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
 * Acts as its own click, row-click and row-context-menu listener; refreshList passes this activity
 * three times to the PlaylistAdapter constructor for those roles.
 */
public class Audio469711 extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  /**
   * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
   * with the "material" key.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Filled from the default display's rotation at the end of onCreate; -1 until then.
   */
  private int lastRotation = -1;
  private static boolean firstLaunch = true;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private int toolbarColor;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * True for expandable playlists. onCreateOptionsMenu keeps the refresh item only while it is
   * set, and it is saved as "NeedRefreshAction" across recreation.
   */
  private boolean needRefreshAction;
  private Playlist playlist;
  /**
   * Decides whether onRestart reloads the playlist and whether onStop asks the manager to save it;
   * saved as "PlaylistIsExpandable".
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or refreshList plays track 0 and then clears it.
   */
  private boolean refreshPending;
  /**
   * Last text passed to setTrackTitle. Several handlers compare it with the no_track string to
   * decide whether new now-playing text may replace it, and it is saved as "StatusText" so the
   * title survives recreation.
   */
  private String statusText;
  /**
   * True while the track info dialog is up. It is saved, and it makes onCreate request the
   * playlist with a max age of 0 instead of accepting a cached one.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * The trackInfo strings feed the sections of the track info dialog in onPrepareDialog, where a
   * null or empty value hides its section. They are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Inflated in onCreateDialog for DIALOG_STREAM_ID; onPrepareDialog fills its children and
   * onSaveInstanceState reads the scroll position from it.
   */
  private View trackInfoView;
  /**
   * Track whose info lookup has been requested or is running. It is saved as the
   * "GettingTrackInfo" parcelable, so after recreation the restored progress dialog starts the
   * lookup again in onPrepareDialog.
   */
  AudioItem pendingTrackItem;
  /**
   * Lookup task in flight. The progress dialog's cancel listener and onDestroy cancel it with
   * interruption; showTrackInfo and clearTrackInfoRequest drop it.
   */
  AsyncTask metadataTask;
  /**
   * Compared by isNotLastBadUrl to skip a live-stream metadata fetch; volatile, so a write from
   * any thread is seen by the next read. Saved under the key "LastBad7Html".
   */
  volatile String lastBadUrl;
  /**
   * The player views are looked up lazily by their setters; onStop nulls seekBar and
   * trackTitleView so they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means no title resource chosen yet; onCreate fills it from AppTitles, and sharing uses it
   * as the fallback text.
   */
  int appNameResId = -1;
  /**
   * Tint colours start at this fixed value and are replaced by applyThemeColors. Primary marks
   * active controls and secondary marks inactive shuffle and repeat indicators.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * One Toast is reused, so quick toggles of shuffle or repeat replace the shown text instead of
   * queueing more toasts.
   */
  private Toast toast = null;
  /**
   * Reloaded from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Codes 1 to 3 serve both as the storage permission request code and as the pending action;
   * onRequestPermissionsResult maps them to the ringtone types.
   */
  private static final int REQUEST_CODE_RINGTONE = 1;
  private static final int REQUEST_CODE_NOTIFICATION = 2;
  private static final int REQUEST_CODE_ALARM_SOUND = 3;
  /**
   * Result code of the system write-settings screen, handled in onActivityResult.
   */
  private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;
  /**
   * The ringtone action and track waiting on a dialog, settings screen or permission result. -1
   * means nothing is pending, and each way the flow ends sets both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * These flags decide both which entries onCreateRowContextMenu adds and whether
   * onContextItemSelected acts on them; shareMenuEnabled controls the toolbar share item instead.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Context menu group ids select the action in onContextItemSelected, while the item id carries
   * the row position.
   */
  private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO_LOOKUP = 6;
  private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
  private static final int CONTEXT_MENU_GROUP_PLAY_PODCAST = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE_PODCAST = 16;
  private static final int CONTEXT_MENU_GROUP_STOP_PODCAST = 17;
  private static final int CONTEXT_MENU_GROUP_RESTART_PODCAST = 18;
  private static final int CONTEXT_MENU_GROUP_CACHE_PODCAST = 11;
  private static final int CONTEXT_MENU_GROUP_CACHE_TRACK = 12;
  private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL_TRACK = 13;
  private static final int CONTEXT_MENU_GROUP_DELETE_TRACK = 19;

  /**
   * Ids passed to showDialog: the track info dialog and the indeterminate progress dialog shown
   * during a lookup.
   */
  static final int DIALOG_STREAM_ID = 2;
  static final int DIALOG_PROGRESS_ID = 3;

  /**
   * Intent actions sent to AudioService on bind and to AudioCacheService when it is not bound.
   */
  private static final String ACTION_AUDIO_SERVICE_START = "com.pelvitix.henriqueejulianooffline.audio.action.START";
  private static final String AUDIO_CACHE_SERVICE_DOWNLOAD = "com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD";
  private static final String AUDIO_CACHE_SERVICE_DELETE = "com.pelvitix.henriqueejulianooffline.AudioCache.action.DELETE";

  /**
   * serviceBound is set once the connection arrives; serviceBinding is set when a bind is
   * requested so onStart does not bind twice. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Phase of the paused-time blink; timeLabelBlinker shows the label when it is true and flips it
   * each tick.
   */
  private boolean timeLabelVisible = false;
  /**
   * Created with the activity, on its thread's looper; lookup results and error runnables are
   * posted here so they touch views on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed once
   * by refreshList or onServiceConnected, whichever finds both playlist and service.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Set by onServiceConnected. Unbinding in onStop leaves it set; onDestroy clears it.
   */
  private AudioService audioService;
  private boolean cacheServiceBound;
  private AudioCacheApi audioCacheApi;
  private AudioCacheService audioCacheService;
  /**
   * Holds at most one running sync; startCacheSync cancels the old one before starting a new one,
   * and onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private Audio469711.PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  // Builds the "listening to" text for the given track.
  private String buildNowPlayingText(AudioItem trackItem) {
    // Returns an empty string for a null item, so callers fall back to the app title text.
    String currentTrack = "";
    if (trackItem != null) {
      String title = trackItem.title;
      if (title != null && title.length() > 0) {
        String album = trackItem.album;
        String artist = trackItem.artist;
        String year = trackItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // Extra fields go in parentheses joined by ", ". For title "Song", no album, artist "Band"
        // and year "1999" the text is "Song (Band, 1999)"; with only a year it is "Song (1999)";
        // with none it is just "Song".
        if (hasArtist || hasAlbum || hasYear) {
          currentTrack = title + " (";
          if (hasArtist) {
            currentTrack += artist;
            if (hasAlbum) {
              currentTrack += (", " + album);
            }
            if (hasYear) {
              currentTrack += (", " + year);
            }
          } else {
            if (hasAlbum) {
              currentTrack += album;
              if (hasYear) {
                currentTrack += (", " + year);
              }
            } else {
              if (hasYear) {
                currentTrack += year;
              }
            }
          }
          currentTrack += ")";
        } else {
          currentTrack = title;
        }
        // A shareable URI is appended after one space, e.g. "Song (Band) " followed by the item's
        // uri.
        if (trackItem.hasShareableUrl()) {
          String uri = trackItem.uri;
          if (currentTrack.length() > 0) {
            currentTrack += " ";
          }
          currentTrack += uri;
        }
      } else {
        // Without a title the uri alone is used, and it is not appended a second time.
        String uri = trackItem.uri;
        if (uri != null && uri.length() > 0) {
          currentTrack = trackItem.uri;
        }
      }
    }
    // The result is wrapped in the "listening to" format. An empty track text stays empty, so
    // callers use their default.
    return currentTrack.length() > 0 ? getString(R.string.listening_to, currentTrack) : currentTrack;
  }

  /**
   * Stores the action and track first, because the dialog and permission callbacks read them from
   * the fields. With storage permission the ringtone call runs at once; otherwise a rationale
   * dialog or the system prompt follows, and onRequestPermissionsResult finishes the action using
   * the same code.
   */
  private void runWithStoragePermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      switch (requestCode) {
        case REQUEST_CODE_RINGTONE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_CODE_NOTIFICATION:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_CODE_ALARM_SOUND:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // The action has completed here, so nothing is left pending.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                      // Uses the stored pendingRequestCode as the permission request code, so
                      // onRequestPermissionsResult maps it back to the ringtone type.
                      ActivityCompat.requestPermissions(Audio469711.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                      break;
                    // Any button other than OK drops the pending action, the same as cancelling
                    // the dialog.
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
                      break;
                  }
                }
              },
              new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                }
              });
      } else {
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestCode);
      }
    }
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
      String name = "Audio";
      return name.toLowerCase() + "_event";
   }

  /**
   * Opens the system write-settings screen for this package with
   * REQUEST_CODE_MODIFY_SYSTEM_SETTINGS. onActivityResult then rechecks the permission and, if it
   * was granted, continues into the storage permission step using the pending code and index.
   */
  private void runWithSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case Dialog.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The package URI opens the write-settings page for this app itself rather than
                  // the general list.
                  intent.setData(Uri.parse("package:com.pelvitix.henriqueejulianooffline"));
                  Audio469711.this.startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
                  break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
  }

  /**
   * Returns false for null and for the URI last stored in lastBadUrl.
   */
  private boolean isNotLastBadUrl(String url) {
    return (url != null) && !url.equals(lastBadUrl);
  }

  /**
   * Does nothing until currentTimeView has been looked up. After stopping the blinker the label is
   * forced visible, since the last tick may have left it INVISIBLE.
   */
  private void stopTimeBlink() {
    if (timeLabelBlinker != null) {
      if (currentTimeView != null) {
        timeLabelBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Reads "PLAYLIST_MODE" from the screen's shared preferences file, defaulting to SEQUENTIAL.
   * valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode; null is
   * returned only when the preferences object is null.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode value = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      value = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return value;
  }

  /**
   * Remembers the first fully visible row for restoreListPosition. NO_POSITION, which comes back
   * when no row is fully visible such as on an empty list, is stored as 0.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      // Uses the activity's own preferences file, separate from the named file behind getPrefs
      // that holds the modes.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          // Save player state/current track.
          if (playlist != null) {
            // The player state name and current index are stored alongside the list position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only with a service reference and a playlist the service reports as the same list; the
   * playback UI ignores the service whenever this is false.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) &&
        (playlist != null) && playlist.isSame(audioService.getPlaylist());
  }

  /**
   * Sends LOAD to the playlist manager service for "Audio469711_playlist.json" with the given max
   * age in milliseconds. The answer arrives in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
   * leads to a full expansion.
   */
  private void requestPlaylistLoad(long maxAgeMilliseconds) {
    Intent serviceIntent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.action.LOAD",
        null, this, Audio469711_PlaylistManager.class);
    final String expandedFileName = "Audio469711_playlist.json";
    serviceIntent.putExtra(
        "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", expandedFileName);
    serviceIntent.putExtra(
        "com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
    startService(serviceIntent);
  }

    /**
     * Turns a live-stream lookup result into the track info dialog. The lookup fields are cleared
     * first, so a later onSaveInstanceState no longer saves the item as pending; the dialog work
     * is posted to handler.
     */
    void showTrackInfo(final AudioItem item,
      final DownloadResult result) {
      metadataTask = null;
      pendingTrackItem = null;
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            // The progress dialog is removed rather than dismissed, so the next lookup builds a
            // fresh one through onCreateDialog.
            removeDialog(DIALOG_PROGRESS_ID);
            final String NEW_LINE = System.getProperty("line.separator");
            // A null result, or the same object DownloadResult.empty() returns, gives a dialog
            // with only the item title and no statistics section.
            if ((result != null) && (result != DownloadResult.empty())) {
              String title = result.getSongTitle();
              // A non-empty stream song title is put under the item title after a blank line, e.g.
              // "My Radio", empty line, "Current Song".
              if (title.length() > 0) {
                trackInfoTitle = item.title + NEW_LINE + NEW_LINE + title;
              } else {
                trackInfoTitle = item.title;
              }
              StringBuilder stats = new StringBuilder();
              // A nonzero serverStatus selects the online label; the listener, peak, max and
              // bitrate lines follow, one per line.
              stats.append(getString((result.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
              stats.append(NEW_LINE);
              stats.append(getString(R.string.metadata_current_listeners,
                  result.currentListeners, result.uniqueListeners));
              stats.append(NEW_LINE);
              stats.append(getString(R.string.metadata_peak_listeners,
                  result.peakListeners));
              stats.append(NEW_LINE);
              stats.append(getString(R.string.metadata_max_listeners,
                  result.maxListeners));
              stats.append(NEW_LINE);
              stats.append(getString(R.string.metadata_bitrate,
                  result.bitrate));
              trackInfoShoutcast = stats.toString();
            } else {
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
            }
            // Stream results carry no artist, album or year, so those are blanked and
            // onPrepareDialog hides their sections.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            // showDialog calls onPrepareDialog, which copies the fields just set into the dialog
            // views.
            showDialog(DIALOG_STREAM_ID);
            isNotLastBadUrl(item.uri);
          }
        });
      }
    }

  /**
   * Drops the lookup state without showing anything, so the item is no longer saved as pending.
   */
  void clearTrackInfoRequest() {
    metadataTask = null;
    pendingTrackItem = null;
  }

  /**
   * Makes the next track info dialog start at the top of its description.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is kept
   * only when needRefreshAction is set, and if showRefreshAction ran before the menu existed its
   * spinner is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
    // refreshMenuItem is captured here because showRefreshAction and hideRefreshAction need the
    // live menu item.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Runs each time showDialog shows a dialog. For the info dialog it fills five sections from the
   * trackInfo fields; for the progress dialog it starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_STREAM_ID) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          // A null or empty title shows the track_has_no_title string instead.
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            textView.setText(((trackInfoTitle != null) &&
                (trackInfoTitle.length() > 0)) ?
                      trackInfoTitle :
                      getString(R.string.track_has_no_title));
          }
          // Each section below follows one rule: heading, divider line and text are made visible
          // with non-empty text and set to GONE otherwise. With artist "", all three artist views
          // are hidden.
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the dialog's layout; it restores the offset
              // saved in onSaveInstanceState, or 0 after resetTrackInfoScroll.
              final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollview != null) {
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else {
      // The progress dialog is where lookups start, both after the context menu sets
      // pendingTrackItem and after recreation restores it.
      if (id == DIALOG_PROGRESS_ID) {
        if (pendingTrackItem != null) {
          final AudioItem item = pendingTrackItem;
          // Live streams are looked up through their stream metadata.
          if (item.type.isLiveStream()) {
            // Live streams are fetched with Downloader. A URI equal to lastBadUrl skips the fetch
            // and shows the dialog with empty statistics.
            if (isNotLastBadUrl(item.uri)) {
              pendingTrackItem = item;
              // The listener receives the item so the result can be shown against it; metadataTask
              // keeps the downloader so the dialog's cancel can stop it.
              Downloader downloader = new Downloader(new Audio469711DownloadListener(this, item));
              metadataTask = downloader;
              downloader.execute(new String[] { item.uri });
            } else {
              showTrackInfo(item, DownloadResult.empty());
            }
          } else {
            pendingTrackItem = item;
            // Non-stream items are read either from the app's assets through a file descriptor or
            // from their uri.
            TrackInfoListener callback = new Audio469711TrackInfoListener(this, item);
            // Asset items are opened relative to the playlist folder, e.g. folder
            // "Audio469711/playlist_3" and uri "a.mp3" give "Audio469711/playlist_3/a.mp3".
            if (item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
              metadataTask = assetTask;
              try {
                String fileName = item.uri;
                // A restored dialog can come before the list; the list's folder is then its name.
                String folder = playlist != null ? playlist.folder : "Audio469711/playlist_3";
                if ((folder != null) && !"".equals(folder)) {
                  fileName = folder + "/" + fileName;
                }
                // openFd throws IOException when the asset cannot be opened as a descriptor; the
                // catch below then clears the lookup state and posts Audio469711TrackInfoRunnable
                // for the item.
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                assetTask.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Audio469711TrackInfoRunnable(this, item));
                }
              }
            } else {
              // Any other item is passed to TrackInfoFetchTask by its uri.
              TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
              metadataTask = fetchTask;
              fetchTask.execute(new String[] { item.uri });
            }
          }
        } else {
          // A progress dialog restored with no lookup pending is dismissed with a toast.
          if (handler != null) {
            handler.post(new Audio469711TrackInfoErrorRunnable(this));
          }
        }
      }
    }
  }

  /**
   * Builds dialogs once per id; later showDialog calls reuse them until removeDialog is called.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // Info dialog
      case DIALOG_STREAM_ID:
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it again on each
        // showing.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                      .setTitle(R.string.audio_context_menu_track_info)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int id) {
                           // Both OK and cancel clear showingTrackInfo, so the dialog is not
                           // reopened after recreation.
                           showingTrackInfo = false;
                         }
                       })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                         }
                       });
        dialog = dialogBuilder.create();
        break;

      // Get info progress dialog
      case DIALOG_PROGRESS_ID:
        // Indeterminate, since the lookup reports no progress.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling with a task running interrupts it, drops the pending item and removes the
            // dialog; with no task running the listener leaves the state as it is.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_PROGRESS_ID);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Delegates to the shared helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isParentReachable(this, "material");
  }

  /**
   * Stored preferences win: loadShuffleMode yields a mode whenever the preferences exist, so the
   * playlist, service and SEQUENTIAL fallbacks apply only when getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        } else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /**
   * Same order as getShuffleMode: stored "REPEAT_MODE" first, then playlist, service and finally
   * OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          mode = audioService.getRepeatMode();
        } else {
          mode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return mode;
  }

  /**
   * Applies the mode to the screen's playlist and the service's playlist, updates the icon, stores
   * the mode and shows the status text.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode,
      String status) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = null;
    if (audioService != null) {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // When both fields hold one list object, hasSameOrder matches after the first shuffle, so
        // the list is not shuffled twice; a different service list is shuffled on its own.
        if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((status != null) && (status.length() > 0)) {
      showToast(status);
    }
  }

  /**
   * Sets the mode on the service first and then on the screen's playlist, updates the icon, stores
   * it under "REPEAT_MODE" and shows the optional status.
   */
  private void setRepeatMode(Playlist.RepeatMode mode,
      String status) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((status != null) && (status.length() > 0)) {
      showToast(status);
    }
  }

  /**
   * Before API 23 (Android M) writing system settings needs no runtime grant, so it counts as
   * allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button id; back or
   * outside-touch goes to the cancel listener.
   */
  private void showConfirmDialog(String message,
      final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener);
    builder.create().show();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio469711_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * A tintColor of -1 means none was supplied, so the primary colour comes from the toolbar
   * theme's contrast colour; if the theme attribute does not resolve, the primary colour keeps its
   * previous value.
   */
  private void applyThemeColors(int tintColor) {
    if (tintColor == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Resources.Theme theme = ThemeUtils.getThemeAttributes(this, themeId);
        primaryColor = ThemeUtils.getContrastColor(theme);
      }
    } else {
      primaryColor = tintColor;
    }
    // The secondary colour defaults to the primary and is replaced by the theme's secondary colour
    // when the toolbar theme resolves.
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      Resources.Theme theme = ThemeUtils.getThemeAttributes(this, themeId);
      secondaryColor = ThemeUtils.getSecondaryColor(theme, primaryColor);
    }

    // Transport buttons, title and time labels get the primary colour.
    ImageView imageView =
        ((ImageView) findViewById(R.id.play));
    if (imageView != null) {
        imageView.setColorFilter(primaryColor,
            PorterDuff.Mode.SRC_IN);
    }

    imageView =
        ((ImageView) findViewById(R.id.pause));
    if (imageView != null) {
        imageView.setColorFilter(primaryColor,
            PorterDuff.Mode.SRC_IN);
    }

    TextView textView =
        ((TextView) findViewById(R.id.track_title));
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView =
        ((TextView) findViewById(R.id.time_current));
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView =
        ((ImageView) findViewById(R.id.prev));
    if (imageView != null) {
      imageView.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }

    imageView =
        ((ImageView) findViewById(R.id.next));
    if (imageView != null) {
      imageView.setColorFilter(primaryColor,
          PorterDuff.Mode.SRC_IN);
    }

    // The indicators start with the secondary colour; updateShuffleIcon and updateRepeatIcon
    // switch them to primary when their mode is active.
    imageView =
        ((ImageView) findViewById(R.id.indicator_shuffle));
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }

    imageView =
        ((ImageView) findViewById(R.id.indicator_repeat));
    if (imageView != null) {
      imageView.setColorFilter(secondaryColor,
          PorterDuff.Mode.SRC_IN);
    }

    textView =
        ((TextView) findViewById(R.id.time_total));
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor,
      int tintColor) {
    // A background of -1 leaves the player bar's background as it is; the tint is applied either
    // way.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout view = (LinearLayout)
          findViewById(R.id.music_controls);
      if (view != null) {
        view.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(tintColor);
  }

  /**
   * Second half of the settings step. resultCode is not used; canWriteSettings is asked again and,
   * with a grant and a pending action, the flow moves on to the storage step.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
      if (canWriteSettings()) {
        // Both values must still be set; a cancelled dialog has already cleared them.
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          runWithStoragePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        // No grant means the ringtone action is dropped silently.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play sends the screen's playlist and current index to the service. Prev and next move the
   * service only when it plays this playlist; otherwise they just move the screen's cursor and
   * redraw without starting playback.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Player type 0 is sent with each play request made from this screen.
          final int PLAYER_TYPE = 0;
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent serviceIntent =
              new Intent(audioService.getPlayAction(), null, this,
                         audioService.getClass());
          serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX",
              ((playlist != null) ? playlist.getCurrentIndex() : 0));
          serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE",
              PLAYER_TYPE);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else {
        if (id == R.id.pause) {
          if (audioService != null) {
            Intent serviceIntent =
                new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass());
            startService(serviceIntent);
          }
        } else {
          if (id == R.id.stop) {
            if (audioService != null) {
              Intent serviceIntent =
                  new Intent(
                      audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          } else {
            // Without a playlist, prev and next show error_no_playlist.
            if (id == R.id.prev) {
              if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent =
                    new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
              } else {
                if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter =
                      recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                } else {
                  Toast.makeText(this, R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
                }
              }
            } else {
              if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                  Intent serviceIntent =
                      new Intent(
                          audioService.getNextAction(), null, this, audioService.getClass());
                  startService(serviceIntent);
                } else {
                  if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                  }
                }
              } else {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (id == R.id.indicator_shuffle) {
                  Playlist.ShuffleMode mode = getShuffleMode();
                  if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                  } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                  }
                } else {
                  if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, e.g. a stored
                    // OFF becomes ONE_TRACK with the repeating_current_song toast.
                    switch (mode) {
                      case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                      case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                      case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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
      }
    }
  }

  /**
   * Null or empty text shows nothing. The single Toast is created lazily with empty text and its
   * text replaced on each call.
   */
  private void showToast(String status) {
    if ((status != null) && (status.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(status);
        toast.show();
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Adds entries for a valid row only. Every entry takes the row position as its item id, which
   * onContextItemSelected reads back as the track index.
   */
  @Override
  public final void onCreateRowContextMenu(ContextMenu menu, int position) {
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // The track info entry appears only when the row has an item, which also supplies the menu
        // title.
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO_LOOKUP, position, Menu.NONE,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires telephony, matching the check setAsRingtone makes again.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, Menu.NONE,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
            R.string.audio_context_menu_share);
      }
    }
  }

  // Syncs the cache status of every playlist item with the audio service.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, as startCacheSync does. doInBackground reads the activity's
     * playlist and service fields from the worker thread.
     */
    Audio469711 activity;

    /**
     * Cancellation needs no clean-up; onPostExecute also checks isCancelled before touching the
     * list.
     */
    @Override
    protected final void onCancelled() {
    }

    /**
     * Returns a Boolean that is true when any cache entry or play status changed, so onPostExecute
     * knows whether to redraw the list.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean updateList = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // With caching disabled the file checks below fail, so pinned entries are unpinned and
        // downloaded ones reset.
        boolean enableCaching = CachePreferences.isCacheEnabled();
        boolean startDownload = CachePreferences.isAutoDownloadEnabled();

        // Loop through playlist and update cache status.
        AudioItem playingItem = null;
        // With a playback service the loop also corrects play states; the else branch only checks
        // files.
        if (activity.audioService != null) {
          // If the service plays another list, AudioItem.empty() is used as the item rows are
          // matched against.
          boolean playingCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
          if (playingCurrentPlaylist) {
            playingItem = activity.audioService.getCurrentItem();
          } else {
            // Invalid item.
            playingItem = AudioItem.empty();
          }
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount; i++) {
            // Checked before each row so a cancelled sync stops early; the rows already changed
            // stay changed.
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filePath = item.uri;

              // Current item is being played.
              boolean currentPlaying = item.matches(playingItem);

              // Only rows with an entry in the cache index get file checks and download or state
              // corrections.
              if (activity.audioCacheService.containsItem(filePath)) {
                CacheItem cachedItem = activity.audioCacheService.getItem(filePath);
                // A pinned entry stays pinned only while caching is on, it has a file name and
                // that file exists under the cache path; otherwise it is unpinned.
                if (cachedItem.pinned) {
                  // Pinned item: validate that its file still exists.
                  boolean pinned = false;
                  if (enableCaching) {
                    if (activity.audioCacheService != null) {
                      if ((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                        String cachedFilePath = activity.audioCacheService.getCacheFilePath(cachedItem.fileName);
                        File file = new File(cachedFilePath);
                        if (file.exists()) {
                          pinned = true;
                        }
                      }
                    }
                  }
                  if (!pinned) {
                    activity.audioCacheService.setPinned(filePath, pinned);
                    updateList = true;
                  }
                } else {
                  // Unpinned item.
                  if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // Verify that the file is still in cache, otherwise reset the item.
                    boolean cached = false;
                    // A DOWNLOADED, unpinned entry whose file exists is pinned; if the file is
                    // gone its state is reset to NONE. Both cases mark the list for redraw.
                    if (enableCaching) {
                      if (activity.audioCacheService != null) {
                        if ((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                          String cachedFilePath = activity.audioCacheService.getCacheFilePath(cachedItem.fileName);
                          File file = new File(cachedFilePath);
                          if (file.exists()) {
                            cached = true;
                          }
                        }
                      }
                    }
                    if (cached) {
                      activity.audioCacheService.setPinned(filePath, true);
                    } else {
                      // Not pinned and not cached: reset.
                      activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                    }
                    updateList = true;
                  }
                }
                // The state is read from the entry object fetched before the corrections above.
                CacheItem.CacheState cacheState = cachedItem.state;
                // With auto-download on, QUEUED rows that are cacheable and not live streams start
                // downloading.
                if (startDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable()) {
                    if (!item.type.isLiveStream()) {
                      activity.audioCacheService.downloadFile(item.uri);
                    }
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                  // A row marked PLAYING or STREAMING that is not the service's current track of
                  // this list is set to STOPPED.
                  if (!currentPlaying || !playingCurrentPlaylist) {
                    // Marked as playing but not the current track.
                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                    updateList = true;
                  }
                }
              }
              // Runs for the current track even when it has no cache entry, setting its state from
              // the service.
              if (playingCurrentPlaylist && currentPlaying) {
                // Update the status of the current track.
                if (activity.audioService.isPlaying()) {
                  // Playing becomes STREAMING or PLAYING, depending on whether the service
                  // streams; paused becomes PAUSED.
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                } else {
                  // Any other service state leaves the row as it is and does not mark the list for
                  // redraw.
                  continue;
                }
                updateList = true;
              }
            }
          }
        } else {
          // Audio service is null.
          int trackCount = activity.playlist.size();
          // Without a playback service only the pinned and downloaded file checks run; there are
          // no auto-downloads or play states.
          for (int i = 0; i < trackCount; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String filePath = item.uri;
              if (activity.audioCacheService.containsItem(filePath)) {
                CacheItem cachedItem = activity.audioCacheService.getItem(filePath);
                if (cachedItem.pinned) {
                  // Pinned item: validate that its file still exists.
                  boolean pinned = false;
                  if (enableCaching) {
                    if (activity.audioCacheService != null) {
                      if ((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                        String cachedFilePath = activity.audioCacheService.getCacheFilePath(cachedItem.fileName);
                        File file = new File(cachedFilePath);
                        if (file.exists()) {
                          pinned = true;
                        }
                      }
                    }
                  }
                  if (!pinned) {
                    activity.audioCacheService.setPinned(filePath, pinned);
                    updateList = true;
                  }
                } else {
                  // Unpinned item
                  if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                    // Verify that the file is still in cache, otherwise reset the item.
                    boolean cached = false;
                    if (enableCaching) {
                      if (activity.audioCacheService != null) {
                        if ((cachedItem.fileName != null) && (cachedItem.fileName.length() > 0)) {
                          String cachedFilePath = activity.audioCacheService.getCacheFilePath(cachedItem.fileName);
                          File file = new File(cachedFilePath);
                          if (file.exists()) {
                            cached = true;
                          }
                        }
                      }
                    }
                    if (cached) {
                      activity.audioCacheService.setPinned(filePath, true);
                    } else {
                      // Not pinned and not cached: reset.
                      activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                    }
                    updateList = true;
                  }
                }
              }
            }
          }
        }
      }
      return updateList;
    }

    /**
     * Runs on the UI thread, where the adapter may be touched.
     */
    @Override
    protected final void onPostExecute(Object object) {
      // doInBackground returns a Boolean on every path, so the unboxing cannot meet null.
      final boolean updateList = (Boolean) object;
      if (!isCancelled() && updateList) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Ringtone entries go through the settings step and then the storage step before setAsRingtone.
   * Track info opens the progress dialog, whose preparation starts the lookup.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean isHandled = true;
    // The context-menu item id is the track position, set in onCreateRowContextMenu. The group id
    // selects the action. An id of -1 goes to the superclass.
    final int selectedIndex = menuItem.getItemId();
    // A position of -1 is never one the row menu adds, so such items go to the superclass.
    if (selectedIndex != -1) {
      int groupId = menuItem.getGroupId();
      switch (groupId) {
        case CONTEXT_MENU_GROUP_SET_RINGTONE:
          if (ringtoneEnabled) {
            // Without the write-settings grant the settings screen is shown first;
            // onActivityResult continues into runWithStoragePermission.
            if (canWriteSettings()) {
              runWithStoragePermission(REQUEST_CODE_RINGTONE, selectedIndex);
            } else {
              runWithSettingsPermission(REQUEST_CODE_RINGTONE, selectedIndex);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              runWithStoragePermission(REQUEST_CODE_NOTIFICATION, selectedIndex);
            } else {
              runWithSettingsPermission(REQUEST_CODE_NOTIFICATION, selectedIndex);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              runWithStoragePermission(REQUEST_CODE_ALARM_SOUND, selectedIndex);
            } else {
              runWithSettingsPermission(REQUEST_CODE_ALARM_SOUND, selectedIndex);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_TRACK_INFO_LOOKUP:
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(selectedIndex);
            if (audioItem != null) {
              // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it
              // to start the lookup.
              pendingTrackItem = audioItem;
              showDialog(DIALOG_PROGRESS_ID);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_SHARE:
          if (shareEnabled) {
            Intent sharingIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(selectedIndex);
              if (audioItem != null) {
                String currentTrack = buildNowPlayingText(audioItem);
                // An empty track text falls back to the listening_to text with the app title.
                if (currentTrack.length() == 0) {
                  currentTrack = getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId));
                }
                sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (sharingIntent != null) {
              startActivity(sharingIntent);
            }
          }
          break;
        case CONTEXT_MENU_GROUP_CACHE_PODCAST:
          // Download the track and play it when done.
          if (playlist != null) {
            // Downloads a cacheable, non-stream track and asks the cache service to play it when
            // done, using a PendingIntent that targets AudioService.
            AudioItem audioItem = playlist.getItem(selectedIndex);
            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // Each PendingIntent gets its own code from RequestCodes.next(), so two downloads do
              // not end up sharing one PendingIntent with the other's extras.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              // The play intent carries the track index, player type 0, playlist id, manager
              // action prefix and title.
              Intent playIntent = new Intent("com.pelvitix.henriqueejulianooffline.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", selectedIndex);
              playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio469711_PlaylistManager.getActionPrefix());
              if ((title != null) && !title.isEmpty()) {
                playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TITLE", title);
              }
              Intent loadIntent = Audio469711_PlaylistManager.createLoadIntent(this,
                  "Audio469711_playlist.json");
              // A PendingIntent for the playlist manager's load request rides inside the play
              // intent.
              playIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              // Flags of 0 keep an existing matching PendingIntent's extras as they are.
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null) {
                // A bound cache service takes the download call directly; otherwise a DOWNLOAD
                // intent with the autoplay extras starts the service.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                  Intent serviceIntent =
                      new Intent(
                          AUDIO_CACHE_SERVICE_DOWNLOAD,
                          null, getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI",
                      audioItem.uri);
                  serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT",
                      autoplayIntent);
                  startService(serviceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case CONTEXT_MENU_GROUP_CACHE_TRACK:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);
            if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              // Same direct-or-intent choice as above, with AUTOPLAY false and no play intent.
              if (audioCacheService == null) {
                Intent serviceIntent =
                    new Intent(
                        AUDIO_CACHE_SERVICE_DOWNLOAD,
                        null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI",
                    audioItem.uri);
                serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", false);
                startService(serviceIntent);
              } else {
                audioCacheService.downloadFile(audioItem.uri);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it the selection does nothing.
        case CONTEXT_MENU_GROUP_CACHE_CANCEL_TRACK:
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem audioItem = playlist.getItem(selectedIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        // Both play groups start the row through playTrackAt.
        case CONTEXT_MENU_GROUP_PLAY_TRACK:
        case CONTEXT_MENU_GROUP_PLAY_PODCAST:
          playTrackAt(selectedIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the service plays this list and the row is its current
        // track; autoplay is turned off before the request.
        case CONTEXT_MENU_GROUP_PAUSE_PODCAST:
          if (audioService != null) {
            if (playlist != null) {
              boolean playingCurrentPlaylist =
                  playlist.isSame(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(selectedIndex);
              if (playingCurrentPlaylist) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent =
                    new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
              }
            }
          }
          break;
        case CONTEXT_MENU_GROUP_STOP_PODCAST:
          if (audioService != null) {
            if (playlist != null) {
              boolean playingCurrentPlaylist =
                  playlist.isSame(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(selectedIndex);
              if (playingCurrentPlaylist) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent =
                    new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
              }
            }
          }
          break;
        // For the current track the service seeks to 0 and the cached progress is reset; for
        // another row only the stored progress is reset, and only with the cache service bound.
        case CONTEXT_MENU_GROUP_RESTART_PODCAST:
          if (audioService != null) {
            if (playlist != null) {
              boolean playingCurrentPlaylist =
                  playlist.isSame(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(selectedIndex);
              boolean updated = false;
              if (playingCurrentPlaylist) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getItemSource(selectedIndex), 0);
                }
                updated = true;
              } else {
                if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getItemSource(selectedIndex), 0);
                  updated = true;
                }
              }
              if (updated) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        // Deletes the cached file directly when bound, or sends a DELETE intent with the row's
        // uri.
        case CONTEXT_MENU_GROUP_DELETE_TRACK:
          if (playlist != null) {
            AudioItem selectedItem =
                playlist.getItem(selectedIndex);
            if (selectedItem != null) {
              if (audioCacheService == null) {
                Intent serviceIntent =
                    new Intent(
                        AUDIO_CACHE_SERVICE_DELETE,
                        null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", selectedItem.uri);
                startService(serviceIntent);
              } else {
                audioCacheService.deleteCachedFile(selectedItem.uri);
              }
            }
          }
          break;
        // Groups not listed here, including the superclass's own, go to the superclass.
        default:
          isHandled = super.onContextItemSelected(menuItem);
          break;
      }
    } else {
      isHandled = super.onContextItemSelected(menuItem);
    }
    return isHandled;
  }

  /**
   * Moves the playlist cursor, then starts the service on that track. With no adapter item or no
   * service reference nothing is played, though the cursor has moved.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    // The item is looked up through the adapter, which requires recyclerView to exist.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currentItem = null;
    if (adapter != null) {
      currentItem = adapter.getItem(trackIndex);
    }
    if (currentItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent =
            new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);
        // Dropping the cached title view makes the next setTrackTitle find it again.
        trackTitleView = null;
        // If unbound, the same play intent is used to bind; onServiceConnected then refreshes the
        // UI. When already bound the UI is refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(serviceIntent, audioServiceConnection,
              BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
   * the shuffle drawable with the secondary tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton imageButton = ((ImageButton)
        findViewById(R.id.indicator_shuffle));
    if (imageButton != null) {
      switch (mode) {
        case SHUFFLE:
          imageButton.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(secondaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView imageView = ((ImageView)
        findViewById(R.id.indicator_repeat));
    if (imageView != null) {
      // ALL_TRACKS and OFF share the repeat drawable and differ in tint; ONE_TRACK uses the
      // repeat-one drawable with the primary tint.
      switch (mode) {
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils
              .resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(primaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(secondaryColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Hands the given playlist to the audio service, keeping the current track in sync.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        // Called before the comparisons below.
        Playlist.prepareCompare();
        // If the service's list is identical to the screen's playlist the index search is skipped.
        // Otherwise a list the service treats as a different playlist is left alone: the method
        // returns and the service keeps playing its own list.
        if (!svcPlaylist.isIdenticalTo(playlist)) {
          if (!svcPlaylist.isSame(newPlaylist)) {
            return;
          }
          // The service's index is kept if it still points at the service's current item.
          int index = svcPlaylist.getCurrentIndex();
          // Otherwise the current item is searched in the new list, by item and then by uri. E.g.
          // an item at index 3 before that moved to index 5 makes 5 the new current index.
          if ((index == -1) || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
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
          // An index of -1 leaves the new list's cursor unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's player state is copied so the list rows show it.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Answers the playlist manager's broadcasts: loaded or expanded lists replace the screen's
   * playlist, not-loaded triggers an expansion, and an expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver
      extends
        BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      // PLAYLIST_SAVED is received but changes nothing.
      final String action = intent.getAction();

      // Playlist is loaded.
      if ("com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed before the playlist is replaced, against the old list; it is also true while
        // the service has no playlist.
        boolean playingCurrentPlaylist = (audioService != null) &&
            ((audioService.getPlaylist() == null) ||
                audioService.getPlaylist().isSame(playlist));
        // The modes are read before the replacement so the stored choices carry over to the new
        // list.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Load playlist from PlaylistManager.
        Playlist loadedPlaylist = Audio469711_PlaylistManager.getCurrentPlaylist();
        // A null manager playlist changes nothing, though the broadcast is consumed.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Order matters: the service is synced before the list is redrawn, so refreshList's
          // autoplay check sees the service's list.
          syncWithServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // A loaded list is saved back to the manager, so onStop finds it.
          savePlaylist();
          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // If the service is paused on this list, the time label starts blinking again.
          if ((audioService != null) && isPlayingCurrentPlaylist()) {
              if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeLabelBlinker != null) {
                  timeLabelBlinker.start();
                }
              }
          }
        }
        return;
      } else {
        if ("com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            .equals(action)) {
          // No stored list could be used, so the tracks are expanded from the resource arrays.
          expandPlaylist();
          return;
        } else {
          if ("com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
            boolean playingCurrentPlaylist = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSame(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio469711_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
              playlist = loadedPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.shuffleMode = shuffleMode;
              syncWithServicePlaylist(playlist);
              refreshList();
              updateShuffleIcon(getShuffleMode());
              updateRepeatIcon(getRepeatMode());
              // Like the loaded case, but without saving here, since expandPlaylist asks the
              // manager to save after expanding.
              if (playingCurrentPlaylist) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
              }
            }
            // The expansion has finished, so the refresh spinner stops whether or not a list came
            // back.
            hideRefreshAction();
            return;
          } else {
            if (!"com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
              if ("com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.ERROR"
                  .equals(action)) {
                // valueOf throws IllegalArgumentException for a status name PlaylistStatus does
                // not define.
                String statusStr =
                    intent.getStringExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                  final PlaylistStatus status =
                      PlaylistStatus.valueOf(statusStr);
                  switch (status) {
                    case ERROR_EXPANDING:
                      hideRefreshAction();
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
    }
  }

  /**
   * Turns playback broadcasts into player bar and list updates. All of them are ignored while the
   * service plays some other list.
   */
  public class AudioServiceReceiver
      extends
        BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      // Playback state change.
      if ("com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED".equals(action)) {
        // valueOf throws for a missing or unknown state extra.
        String stateString = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.STATE");
        intent.getIntExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // While preparing, the pause button shows and the position resets to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // A stop resets the bar and blanks the title unless it already shows no_track.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;
          // Playing refreshes the whole bar, which also schedules the seek updater.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          // A pause shows the play button and starts the time label blinking.
          case Paused:
            updatePlayPauseButtons(false);
            if (timeLabelBlinker != null) {
              timeLabelBlinker.start();
            }
            break;
          default:
            break;
        }
        // Each state change redraws the list so rows show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position change (played seconds).
      if ("com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra feeds both the bar and the label; it is formatted by TimeFormat.
        if (seekBar != null) {
          int position = intent.getIntExtra(
              "com.pelvitix.henriqueejulianooffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        return;
      }
      // Now playing text change.
      if ("com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingTitle = intent.getStringExtra(
            "com.pelvitix.henriqueejulianooffline.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, new text is blanked unless no_track is
        // showing, matching the Stopped handling above.
        if ((nowPlayingTitle == null) || (nowPlayingTitle.length() == 0)) {
          nowPlayingTitle = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  nowPlayingTitle = "";
                }
              }
            }
          }
        }
        setTrackTitle(nowPlayingTitle);
        return;
      }
      // TRACK_CHANGED is received but changes nothing; ERROR shows its message in the title.
      if (!"com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED".equals(action)) {
        if ("com.pelvitix.henriqueejulianooffline.broadcast.ERROR".equals(action)) {
          final String message = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.ERROR_MESSAGE");
          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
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
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * On connect it refreshes the bar, then reconciles playlists. If the service holds a non-empty
   * list that is the same playlist, the screen adopts the service's object so both share one
   * cursor; if the service has no tracks, it receives the screen's list.
   */
  private ServiceConnection audioServiceConnection =
          new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is a ServiceBinder; the service comes from its serviceRef.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // A service connected while paused on this list resumes the time blink that onStop stopped.
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (timeLabelBlinker != null) {
            timeLabelBlinker.start();
          }
        }
      }
      // Update playlist.
      if ((playlist != null) && (audioService != null)) {
        Playlist svcPlaylist = audioService.getPlaylist();
        if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
          // Adopting the service's list also replaces the adapter's list, so rows show the
          // service's cursor.
          if (playlist.isSame(svcPlaylist)) {
            playlist = svcPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(svcPlaylist);
            }
          }
        } else {
          // Hands over the screen's list when the service has none or an empty one.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // A launch autoplay index wins over a pending refresh; both are consumed here.
        if (autoPlayTrackIndex >= 0) {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          refreshPending = false;
        } else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    // Only the flag changes; audioService stays set.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Binding the cache service points it at "audio_cache.dat" and merges in "Audio469711_cache.dat"
   * before a sync starts.
   */
  private ServiceConnection audioCacheServiceConnection =
          new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // The sync runs after these two calls, so it reads the index they leave behind.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio469711_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // audioCacheService stays set after disconnect.
      cacheServiceBound = false;
      audioCacheApi = null;
    }
  };

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on devices without a
   * radio, counts as none.
   */
  private boolean hasPhoneService() {
    boolean hasPhone = false;
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      hasPhone = true;
    } else {
      int phoneType = telephonyManager.getPhoneType();
      hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }

  /**
   * Only MEDIA_MOUNTED (readable and writable) counts as mounted.
   */
  private static boolean isExternalStorageMounted() {
      String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Checks storage, playlist, a valid index, that the item is not a live stream, and telephony for
   * the ringtone type, then hands the item, folder and type to SetRingtoneService. Each failed
   * check shows its own toast.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
        if (playlist != null) {
          AudioItem audioItem;
          if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
          } else {
            audioItem = null;
          }
          if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
              Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
              return;
            }
            if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            } else {
              Intent svcIntent = new Intent(this, SetRingtoneService.class);
              svcIntent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_ITEM", audioItem);
              svcIntent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              svcIntent.putExtra("com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(svcIntent);
            }
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
   * callers here pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Time and title setters look their view up once and cache it; a missing view makes the call a
   * no-op.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so comparisons still see the latest
   * text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Resets both the bar and the label to the start.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Toggles the current-time label on each tick while paused. The Paused broadcast and service
   * connection start it; stopTimeBlink stops it.
   */
  private BlinkTimer timeLabelBlinker =
      new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Nothing blinks until currentTimeView has been looked up.
      if (currentTimeView != null) {
        // Uses the flag, then flips it: a true flag shows the label and the next tick hides it.
        currentTimeView.setVisibility(timeLabelVisible ?
            View.VISIBLE : View.INVISIBLE);
        timeLabelVisible = !timeLabelVisible;
      }
    }
  });

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set first, because onStart uses it to register receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio469711_activity_title);

    // The player bar is inflated from a ViewStub; NO_ID keeps the inflated layout's own ids so
    // findViewById below finds the buttons.
    ViewStub playerStub =
        (ViewStub) findViewById(R.id.music_controls);
    if (playerStub != null) {
      playerStub.setLayoutResource(R.layout.music_controls);
      playerStub.setInflatedId(View.NO_ID);
      View inflatedView = playerStub.inflate();
      if (inflatedView == null) {
        playerStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton =
        ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton =
        ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton =
        ((ImageButton) findViewById(R.id.prev));
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton =
        ((ImageButton) findViewById(R.id.next));
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton =
        ((ImageButton) findViewById(R.id.indicator_shuffle));
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton =
        ((ImageButton) findViewById(R.id.indicator_repeat));
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // RecyclerView
    recyclerView =
        (RecyclerView) findViewById(R.id.recycler);
    // Row content changes do not change the RecyclerView's own size.
    recyclerView.setHasFixedSize(true);

    // Layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Done before the saved state is read, so sharing always has a title resource.
    if (appNameResId == -1) {
      appNameResId = AppTitles.getDefaultTitleId(this);
    }

    // Restore track info state.
    boolean trackInfoLookupPending = false;
    // Restores the track info and player bar state written by onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(
          "ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString(
          "LastBad7Html");
      // A restored pending item means a lookup was running, which also stops a cached playlist
      // from being accepted below.
      pendingTrackItem = savedInstanceState.getParcelable(
          "GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoLookupPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(
          "TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString(
          "TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString(
          "TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString(
          "TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString(
          "TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString(
          "TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // Consumed later by refreshList or onServiceConnected; -1 means no autoplay.
      autoPlayTrackIndex =
          intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // If the manager is not busy, the playlist is either built synchronously or requested; if it
    // is busy, its result will arrive as a broadcast.
    if (!Audio469711_PlaylistManager.isLoadingOrExpanding(this)) {
      // Get "Expandable" state.
      playlistExpandable =
          Playlist.isExpandable(this,
              R.array.Audio469711_track_types,
              R.array.Audio469711_track_files);
      // A non-expandable playlist is built straight from the four resource arrays and shown at
      // once.
      if (!playlistExpandable) {
        Playlist.PlaylistBuilder builder =
          new Playlist.PlaylistBuilder(this);
        // The name is also used as the asset folder when an asset's track info is read and nothing
        // else is loaded.
        builder.name = "Audio469711/playlist_3";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
              R.array.Audio469711_track_files,
              R.array.Audio469711_track_titles,
              R.array.Audio469711_track_descriptions,
              R.array.Audio469711_track_types);
        trackBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      } else {

        // One day, DateUtils.DAY_IN_MILLIS = 86,400,000 ms, is the oldest cached playlist
        // accepted.
        long maxCacheMilliseconds = DateUtils.DAY_IN_MILLIS;

        // Expandable
        needRefreshAction = true;

        // Accept a cached playlist only when no track info is being restored.
        boolean useCachedPlaylist = !showingTrackInfo && !trackInfoLookupPending;

        // onRestart uses the same one-day max age. A max age of 0 is sent while track info is being
        // restored.
        requestPlaylistLoad(useCachedPlaylist ? maxCacheMilliseconds : 0);
      }
    } else {
      // On a fresh start the expandable state is worked out again; after recreation the restored
      // flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio469711_track_types,
                R.array.Audio469711_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A running expansion shows the spinner, deferred until the menu exists.
      if (Audio469711_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys control music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // AdView
    AdManager.loadAd(this,
        ((LinearLayout)
            findViewById(R.id.contentAdLayout)));

    // Used to read the current rotation into lastRotation.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks for the theme's default tint; onToolbarSwatchReady may replace it later.
    applyThemeColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this,
        ((LinearLayout)
            findViewById(R.id.contentAdLayout)));
  }

  /**
   * A running lookup is cancelled with interruption; the service reference is dropped here, not on
   * unbind.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      // This item only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved before the playlist is expanded again from resources.
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat items need a playlist; without one they pass to the superclass.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      // Prefers the service's now-playing text when it is prepared, skipping no_track, and appends
      // a shareable uri; otherwise it uses the screen's current item, then the app title.
      case R.id.share: {
        String currentTrack = "";
        if ((audioService != null) && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0)
              && !nowPlaying.equals(getString(R.string.no_track))) {
            currentTrack = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.hasShareableUrl()) {
            if (currentTrack.length() > 0) {
              currentTrack = currentTrack + " ";
            }
            currentTrack = currentTrack + currentItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          // Used only when the screen's playlist has a current index.
          currentTrack = buildNowPlayingText(playlist.getCurrentItem());
        }
        String shareText = (currentTrack.length() == 0)
            ? getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId))
            : currentTrack;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(sharingIntent);
        handled = true;
        break;
      }
      // The shuffle items return false, so they are also passed to the superclass after the mode
      // is set.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // Stop is handled even without a service reference.
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // Unhandled items go to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    // Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity is
    // recreated for a configuration change.
    retainingConfig = false;
  }

  /**
   * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        // SEQUENTIAL checks "off"; any other mode checks "on".
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        // OFF and any unlisted mode check the "off" entry.
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The result carries no track, so pendingTrackIndex supplies it. A denial does nothing except
   * clear the pending action.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_RINGTONE:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_CODE_NOTIFICATION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_CODE_ALARM_SOUND:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      // Codes other than the three ringtone codes belong to the superclass.
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared on every result, including codes passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Only expandable playlists are refreshed. EXPANDED status expands again; SAVED reloads with the
   * one-day max age; any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio469711_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
   * Keys match those read in onCreate; a null pendingTrackItem is left out, so nothing is
   * restarted.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Scroll is read only while the info dialog is showing; otherwise the saved value stays out of
    // the bundle and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service unless already bound or binding, binds and starts the cache
   * service, registers the four receivers if missing and draws the bar from current state.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to audioServiceConnection.
    if (!serviceBound && !serviceBinding) {
      // serviceBinding blocks a second bind until onStop clears it.
      serviceBinding = true;
      Intent svcIntent =
              new Intent(ACTION_AUDIO_SERVICE_START,
                  null, this, AudioService.class);
      svcIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PLAYER_TYPE", 0);
      bindService(svcIntent, audioServiceConnection,
          BIND_AUTO_CREATE);
    }
    // The cache service is bound unconditionally; onStop unbinds it unconditionally.
    bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
    // Started as well, so downloads still finish into the cache index after this screen unbinds
    startService(new Intent("com.pelvitix.henriqueejulianooffline.AudioCache.action.START", null, this, AudioCacheService.class));

    // Receivers are created only when null; onStop unregisters and nulls them, so each start
    // registers a fresh set.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.pelvitix.henriqueejulianooffline.broadcast.STATE_CHANGED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.broadcast.ERROR");
      // The filters add CATEGORY_DEFAULT; broadcasts sent to them must match it.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.pelvitix.henriqueejulianooffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
            intentFilter);
      }
    }

    // LOADED is the one cache action registered; it triggers startCacheSync.
    if (audioCacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.LOADED");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
    }

    // Runs before the connection arrives, so without a service reference the bar shows no_track
    // and 0:00.
    refreshPlaybackUi();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change.
    retainingConfig = true;
    return super
      .onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the expandable playlist unless the manager is busy saving or expanding, stops the sync,
   * unbinds both services, stops the blink and unregisters the receivers.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio469711_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    // Cancelled before the cache service is unbound so the sync stops reading its state.
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }
    unbindService(audioCacheServiceConnection);

    // The playback service is unbound, also while a bind is still in flight, but audioService is
    // kept. serviceBinding is cleared so onStart can bind again.
    if (serviceBound || serviceBinding) {
      // Unbinding also covers a bind still in flight; both flags are cleared so onStart binds
      // again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // onServiceConnected starts it again while paused
    stopTimeBlink();

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }

    // Dropped so the next start looks the views up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  /**
   * Reads "REPEAT_MODE", defaulting to OFF; valueOf throws for a stored name RepeatMode does not
   * define.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode value = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      value =
        Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return value;
  }

  /**
   * Shows exactly one of play and pause: pause while playing, play otherwise.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // A playing service counts only if it plays this list, so another list's playback shows the
    // play button here.
    isPlaying = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
       playButton =
        ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
       pauseButton =
          ((ImageButton) findViewById(R.id.pause));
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
   * Hands the manager a playlist built with name, policy, modes and owner but without the resource
   * arrays, then sends the four array ids with EXPAND. The result arrives as PLAYLIST_EXPANDED or
   * ERROR.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Audio469711_PlaylistManager.class);
    Playlist.PlaylistBuilder builder =
      new Playlist.PlaylistBuilder(this);
    builder.name = "Audio469711/playlist_3";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio469711_PlaylistManager.setCurrentPlaylist(builder.build());
    serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio469711_track_files);
    serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio469711_track_titles);
    serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio469711_track_descriptions);
    serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio469711_track_types);
    final String expandedFileName = "Audio469711_playlist.json";
    serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME", expandedFileName);
    // Asks the manager to save the expanded list to the JSON file once expansion is done.
    serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    // Starts the spinner, or defers it until onCreateOptionsMenu finds the refresh item.
    showRefreshAction();
  }

  private void showRefreshAction() {
    boolean startWhenReady = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    }
    // startProgressWhenReady set to true means a start is pending because the menu item did not
    // exist yet. onCreateOptionsMenu honours it once the refresh item is found. It is saved as
    // "StartProgressWhenActionReady" so the pending start survives recreation.
    startProgressWhenReady = startWhenReady;
  }

  /**
   * Also clears any deferred start, so a later onCreateOptionsMenu shows no spinner.
   */
  private void hideRefreshAction() {
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      startProgressWhenReady = false;
  }

  /**
   * Hands the screen's playlist to the manager through its static setter and sends SAVE for the
   * JSON file; the PLAYLIST_SAVED reply changes nothing here.
   */
  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.pelvitix.henriqueejulianooffline.Audio469711.PlaylistManager.action.SAVE",
          null, this, Audio469711_PlaylistManager.class);
    final String expandedFileName = "Audio469711_playlist.json";
    serviceIntent.putExtra("com.pelvitix.henriqueejulianooffline.PlaylistManager.extra.FILENAME",
        expandedFileName);
    Audio469711_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  /**
   * Builds the adapter on first use and swaps its playlist afterwards, then scrolls to the saved
   * row, restarts the cache sync and handles a pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
        this, this, playlist, R.layout.audio_list_row_audio469711));
    } else {
      // Reusing the adapter keeps the RecyclerView's layout state.
      PlaylistAdapter adapter = (PlaylistAdapter)
        recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls to the row saved by saveListPosition, row 0 if none.
    restoreListPosition();
    // The playlist has arrived
    startCacheSync();
    if (playlist != null) {
      if (audioService != null) {
        // Autoplay starts only when the service is stopped, or paused on another list, so a
        // playing track is not interrupted. The index is consumed either way.
        if (autoPlayTrackIndex >= 0) {
          boolean playingCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playingCurrentPlaylist)) {
            playTrackAt(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          refreshPending = false;
        } else if (refreshPending) {
          // A pending refresh plays track 0 under the same condition.
          boolean playingCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !playingCurrentPlaylist)) {
            playTrackAt(0);
          }
          refreshPending = false;
        }
      }
    }
  }

  /**
   * Named file holding the shuffle and repeat modes; list position and player state go to the
   * activity's own preferences.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.pelvitix.henriqueejulianooffline.AudioActivity", Context.MODE_PRIVATE);
  }

  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to row 0.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Moves the bar and label to the service's position, then reschedules itself one second later
   * while the service is still playing.
   */
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 shows 0:00 on the label.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat
                .format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Keep updating while playing.
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Re-finds the seek bar and redraws the player bar from the service when it plays this list;
   * otherwise resets to no_track and 0:00.
   */
  private void refreshPlaybackUi() {
    seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (seekBar != null) {
      // Both the service reference and matching playlists are required before the bar shows the
      // service's state.
      if ((audioService != null) && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // Duration, position and title are read only once the service reports itself prepared;
        // before that the bar sits at 0.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no view is cached or the title is
          // empty or shows no_track, so a stop or error message is kept.
          if ((trackTitleView == null) ||
              ((statusText == null) || (statusText.equals(getString(R.string.no_track))))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // Get playhead.
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(
              position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          // Get track's duration.
          position = audioService.getDuration();
          if (position != -1) {
            setTotalTimeText(TimeFormat.format(position));
          } else {
            setTotalTimeText("0:00");
          }
          // Starts the one-second updater while playing.
          if (audioService.isPlaying()) {
            // Keep updating while playing.
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener seeks only for user drags, and only when the service still plays this list;
        // the label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new
            SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(
                    TimeFormat.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Updates the play/pause buttons.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // With no service or another list playing, the bar is disabled and reset, the blink
        // stopped and the list redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
