/*
 * Runs a background service that owns the current audio cache map, from URI to local file, and
 * works with the downloader, saver, loader and updater services only through started intents and
 * local broadcasts. Requests arrive as onStartCommand actions or as calls on the bound service.
 * download() queues work for FileDownloader, and the four receivers registered in onCreate apply
 * the results to currentCache, the downloadingUris set and the pendingDownloads counter. When that
 * counter reaches zero, the cache is saved if it changed since the last save and the foreground
 * notification is removed. Switches, saves and loads are kept in order by savingFile, loadingFile
 * and pendingFile, and named maps are shared through a static registry.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// AudioCacheService keeps the cache map for the audio files. Saving and loading of the map
// is done by separate services (AudioCacheSaver / AudioCacheLoader) and downloads by FileDownloader;
// their results come back as local broadcasts.
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * markNotFound and read by isMarkedNotFound.
     */
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Prefix for those flags; each cache file name gets its own key, e.g. a file named songs.cache
     * is flagged under notfound_songs.cache.
     */
    private static final String PREF_NOT_FOUND = "notfound_";

    /**
     * Static, so entries outlive any one service instance. It is created lazily by registerCache,
     * so it stays null until the first registration, and getCache has to allow for that.
     * switchCache reuses a registered map instead of reading the file again.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Set in onCreate; every broadcast into and out of this service goes through this local
     * manager, so it must exist before any receiver fires or any broadcast helper runs.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Used to post progress updates under the same id as the foreground notification, and to
     * create the channel on Android O and later.
     */
    private NotificationManager notificationManager;
    /**
     * Both hold System.currentTimeMillis values; hasChanged compares them, so a change stamped
     * after the last successful save makes saveIfChanged start a save. Both start at 0, so a fresh
     * service reports no change until a status change, load or merge sets lastChangeTime.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Keys this service is currently tracking as downloads. It is set to null rather than left
     * empty whenever the last entry is removed, so isDownloading checks for null first and
     * addDownloading recreates it.
     */
    private Set<String> downloadingUris;

    /**
     * Incremented once per download started through showForegroundNotification; each finished,
     * cancelled or failed tracked download decrements it, and reaching zero triggers the save and
     * stopForeground. It is clamped back to 0 rather than allowed to go negative.
     */
    private int pendingDownloads;
    /**
     * currentFile names the cache file the current map belongs to and is empty while the map is
     * unnamed. pendingFile, when non-empty, is loaded by the saver receiver once the running save
     * ends, and is cleared when loadFile starts it.
     */
    private String currentFile="", pendingFile="";
    // names of the cache files currently being saved / loaded
    private String savingFile, loadingFile;

    //receivers for various Broadcast messages from the separate classes
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates change the text
     * and bar of one notification instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles the SAVED, CANCELLED and ERROR results of the updater. Only keys still in
     * downloadingUris count against pendingDownloads; an untracked SAVED result is just announced,
     * and untracked CANCELLED or ERROR results are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Receives the results of AudioCacheUpdater, which records downloads that
        // belong to a cache file other than the current one.
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.KEY");
                // An absent or empty key cannot be matched to a download, so the result is
                // dropped.
                if (key!=null&&key.length()>0) {
                    String filePath = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", false);
                    // The playback request travels with the download as a PendingIntent; sending
                    // it here starts playback once the file is recorded, and a cancelled
                    // PendingIntent simply means no playback.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent!=null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Play music intent cancelled - so do nothing
                            }
                        }
                    }

                    // Tracked key: remove it, announce the file and count it off. E.g. with
                    // pendingDownloads at 1 this was the last download, so the counter reaches 0,
                    // a changed cache is saved and the notification is removed.
                    if (isDownloading(key)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) downloadingUris=null;
                        }
                        broadcastDownloaded(key, filePath);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            // no downloads left, so save the cache and leave the foreground
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // Untracked key, for example one the DOWNLOADED handler already removed
                        // and counted off before starting the updater: the file is still
                        // announced, but the counter is not decremented a second time.
                        broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.KEY");
                // Cancellation only matters for a tracked key; it frees the count without
                // announcing any file.
                if (key!=null&&key.length()>0&&isDownloading(key)) {
                    if (downloadingUris!=null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris=null;
                        }
                    }
                    pendingDownloads--;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.KEY");
                // Same bookkeeping as CANCELLED; this branch sends no error broadcast of its own.
                if (key!=null&&key.length()>0&&isDownloading(key)) {
                    if (downloadingUris!=null) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris=null;
                        }
                    }
                    // didn't succeed, but we have to move on
                    pendingDownloads--;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Decides for each broadcast whether it concerns the current map: either the downloader names
     * currentFile as its cache file, or the URI is already an entry of currentCache. Finished
     * downloads for other files are handed to AudioCacheUpdater from the DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Receives the progress and results of FileDownloader

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.AUDIO_CACHE_FILENAME");
            // False when the download was queued while another cache file, or no named file, was
            // current; e.g. a download queued under a.cache that completes after a switch to
            // b.cache arrives with this false.
            boolean forCurrentFile = (cacheFileName!=null&&cacheFileName.equals(currentFile));
            if ("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // An entry for the URI in the current map is enough, so a download tagged with
                    // another file still updates this map when the map also holds that URI.
                    if (forCurrentFile||currentCache.contains(uri)) {

                        String fileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH");

                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI to downloadingUris makes a repeated download() call for
                        // it return early, and makes its later result count against
                        // pendingDownloads.
                        addDownloading(uri);
                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.DOWNLOADING");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", uri);
                        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH", fileName);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }
            // A separate if rather than else-if; since an intent has one action, at most one of
            // the branches still runs.
            if ("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentFile || currentCache.contains(uri)) {

                        String fileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH");

                        // The downloaded flag and the status are set separately; deleteCachedFile
                        // later clears the flag and resets the status in the same two steps.
                        currentCache.setDownloaded(uri, true);
                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent!=null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //pendingIntent cancelled
                                }
                            }
                        }
                        // Captured before the removal below, because afterwards isDownloading
                        // would always be false for this URI.
                        boolean tracked = (forCurrentFile|| isDownloading(uri));
                        if (downloadingUris!=null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris=null;
                            }
                        }
                        // The file is announced even for an untracked URI, as long as it concerns
                        // the current map.
                        broadcastDownloaded(uri, fileName);

                        if (tracked) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                // no downloads left, so save the cache and leave the foreground
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also holds the URI, so a download for another
                    // file updates both this map and the file it was queued for.
                    if (!forCurrentFile) {
                        // the download belongs to another cache file, so let the updater record it there
                        final String updateFileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH");
                        // The updater needs all three values; e.g. a download queued while no file
                        // was current carries an empty cache name and is recorded nowhere else.
                        boolean startUpdater =
                                !(cacheFileName == null || cacheFileName.isEmpty() || uri == null || uri.isEmpty() || updateFileName == null || updateFileName.isEmpty());
                        if (startUpdater) {
                            Intent updateIntent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.KEY", uri);
                            updateIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.PATH", updateFileName);

                            // ContextCompat calls startForegroundService on Android O and later
                            // and plain startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentFile||currentCache.contains(uri)) {

                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.pelvitix.henriqueejulianooffline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.pelvitix.henriqueejulianooffline.extra.TOTAL_BYTES", 0);
                        String displayFileName = "";
                        String filePath = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH");
                        if (filePath != null) {
                            // show only the last part of the path
                            int fileStart = filePath.lastIndexOf('/');
                            if (fileStart < 0) fileStart = filePath.lastIndexOf('\\');
                            if (fileStart >= 0) {
                                displayFileName = filePath.substring(fileStart + 1);
                            } else {
                                displayFileName = filePath;
                            }
                        }
                        // setProgress takes int maximum and current values; e.g. 4000000 total and
                        // 1000000 received draws the bar a quarter full. The shared builder keeps
                        // the title, icon and channel set in getNotificationBuilder.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(displayFileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        final Notification notification = builder.build();
                        // Reusing the foreground notification's id replaces it in place instead of
                        // posting a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI");
                // Unlike DOWNLOADED, a cancelled or failed URI is handled only when it concerns
                // the current map, and no updater is started for other files.
                if (uri != null && uri.length() > 0&&(forCurrentFile||currentCache.contains(uri))) {
                    currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    // Counted off only if it is for the current file or still tracked, so a URI
                    // already removed is not decremented twice.
                    if (forCurrentFile || AudioCacheService.this.isDownloading(uri)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris=null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0&&(forCurrentFile||currentCache.contains(uri))) {
                    currentCache.setStatus(uri, CacheItem.CacheState.ERROR);
                    // A non-empty message is forwarded under the FILE extra; otherwise
                    // broadcastError sends the same action with an empty FILE, so listeners can
                    // tell the two apart only by that extra.
                    String errorMsg = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {

                        // pass the error message on
                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.ERROR");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILE", errorMsg);
                        broadcastManager.sendBroadcast(msgIntent);
                    } else {
                        broadcastError();
                    }

                    // didn't succeed, but we have to move on
                    if (forCurrentFile || AudioCacheService.this.isDownloading(uri)) {
                        if (downloadingUris!=null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris=null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra that
     * mergeAndDelete sets. A plain load of currentFile completes a switch, while a merge load
     * folds another file's entries into the current ones and removes that file. In plain mode,
     * LOADED is applied only for currentFile, and the other results only for loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
                if (filename!=null&&filename.length()>0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        boolean merged = false;
                        if (filename.length()>0) {
                            // Never merges the current file into itself; mergeAndDelete already
                            // refuses the current name, and this check covers currentFile changing
                            // while the loader ran.
                            if (!filename.equals(currentFile)) {
                                // The loaded map is looked up in the registry under the file name;
                                // if none is there, nothing is merged and no LOADED broadcast is
                                // sent.
                                AudioCacheMap mergeCache = AudioCacheService.getCache(filename);
                                if (mergeCache != null) {
                                    // merge the current cache into the loaded one and use it as the current cache
                                    mergeCache.deleteListener = deleteListener;
                                    mergeCache.statusListener = cacheStatusListener;
                                    if (mergeCache != currentCache && currentCache != null) {
                                        mergeCache.merge(currentCache);
                                    }
                                    currentCache = mergeCache;

                                    // Registering the merged map under currentFile makes later
                                    // lookups and saves of the current name find it, not the map
                                    // it replaced.
                                    registerCache(currentFile, currentCache);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete runs in a FileDeleteTask whose
                                    // result is not acted on.
                                    File fileToDelete = getFileStreamPath(filename);
                                    final String path = fileToDelete.getAbsolutePath();
                                    if (fileToDelete.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCompleteListener() {
                                            @Override
                                            public void onDeleteComplete(boolean success) {
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }
                                    // Flagging the name stops mergeAndDelete from asking for this
                                    // file again, and dropping it from the registry means a later
                                    // switch to that name reads from disk rather than reusing this
                                    // map.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        // Marking a change makes the next saveIfChanged write the merged entries
                        // into currentFile.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is applied only if its file is still the current one; a
                        // load for a file switched away from is not applied.
                        if (filename.equals(currentFile)) {
                            // With preLoad, switchCache takes the map now registered under the
                            // name and, if it is a different object from currentCache, merges the
                            // current entries into it, so entries added while the load ran are
                            // kept.
                            switchCache(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // The completed load counts as a change, so the next saveIfChanged
                            // writes the file back even if nothing else happened.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFile lets loadFile accept the same name again.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
                // Only the load this service is waiting on is reported.
                if (filename!=null&&filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String filename = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so mergeAndDelete will not request it
                // again; no error is broadcast in this mode.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                }
                else {
                    if (filename!=null&&filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.MERGE_AND_DELETE", false);
                // Merge errors are not broadcast and not flagged, so a later mergeAndDelete for
                // the same file tries again.
                if (!mergeAndDelete&&filename!=null&&filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each saver result for the file being saved clears savingFile and, if a load was queued in
     * pendingFile, starts it; results for any other name are ignored. Only SAVED moves
     * lastSaveTime, so after a cancelled or failed save hasChanged stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.pelvitix.henriqueejulianooffline.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
                if (filename!=null&&filename.equals(savingFile)) {
                    // Stamping the save time makes hasChanged false until the next change; e.g.
                    // with a change at 1000 ms and a save finishing at 1500 ms, the test 1000 >
                    // 1500 fails.
                    lastSaveTime = System.currentTimeMillis();
                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.SAVED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msgIntent);
                    // Clearing savingFile lets startSave accept this name again.
                    savingFile = "";
                    // The queued load starts only after the saver has reported, so it does not
                    // overlap the save.
                    if (pendingFile!=null&&pendingFile.length()>0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
                if (filename!=null&&filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile !=null&& pendingFile.length()>0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pelvitix.henriqueejulianooffline.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String filename = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
                if (filename!=null&&filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile !=null&& pendingFile.length()>0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Passed to every AudioCacheMap this service creates or adopts, so each map reports file
     * deletions back here; a failure becomes an ERROR broadcast carrying the formatted
     * unable_to_delete_file text.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onFileDeleted(String uri, String filePath, boolean succeeded) {
            if (succeeded) {
                // The file was deleted
                broadcastDeleted(uri, filePath);
            } else {
                // The file wasn't deleted so report that too.
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // currentCache contains the audio mapping from URI => File for the current cache file
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Records the time of the change so the cache can be saved later
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        // Attached as statusListener to each map that becomes current. Besides stamping the change
        // time, it broadcasts STATUS_CHANGE with the state's enum name and then forwards the
        // change to the optional outer statusListener.
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState newStatus) {

            lastChangeTime = System.currentTimeMillis();

            // send a broadcast informing activity listeners of the status change
            Intent msgIntent = new Intent();
            msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.STATUS_CHANGE");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // name() gives the enum constant's name, e.g. DOWNLOADING, which a receiver can turn
            // back with CacheItem.CacheState.valueOf.
            msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.STATUS", newStatus.name());
            msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILE", uri);
            broadcastManager.sendBroadcast(msgIntent);

            // The outer listener is optional; a null one is skipped.
            if (statusListener !=null) statusListener.onStatusChanged(uri, newStatus);
        }
    };


    private AudioCacheApi.StatusListener statusListener;

    /**
     * The same size is handed to every new AudioCacheMap here, so the maps created by the field
     * initialiser, switchCache and onCreate all start alike.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null cache removes the name instead, and a null or empty name is ignored, so unnamed maps
     * never enter the registry; e.g. saveCurrent with an empty currentFile registers nothing.
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) {
        if (cacheName!=null&&cacheName.length()>0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {

                    cacheRegistry.put(cacheName, cache);
                } else {
                    cacheRegistry.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for an unknown name;
     * switchCache takes null as the cue to create a map and load it.
     */
    public static AudioCacheMap getCache(String cacheName) {
        AudioCacheMap cache = null;
        if (cacheName!=null&&cacheName.length()>0) {
            if (cacheRegistry != null) {
                cache = cacheRegistry.get(cacheName);
            }
        }
        return cache;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound sees the flag straight away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null&&filename.length()>0) {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                if (sharedPrefEditor != null) {
                    sharedPrefEditor.putBoolean(PREF_NOT_FOUND + filename, true);
                    sharedPrefEditor.apply();
                }
            }
        }
    }

    /**
     * Defaults to false for names never flagged and for null or empty names.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename!=null&&filename.length()>0) {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                return sharedPref.getBoolean(PREF_NOT_FOUND + filename, false);
            }
        }
        return false;
    }

    /**
     * These setters act on whichever map is current at the time of the call, and do nothing once
     * onDestroy has set currentCache to null.
     */
    public final void setProgress(final String key, final int progress) {
        if (currentCache!=null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void updateItem(final String key, final int progress, final CacheItem.CacheState status) {
        if (currentCache!=null) {
            currentCache.updateItem(key, progress, status);
        }
    }

    public final void setStatus(final String key, final CacheItem.CacheState status) {
        if (currentCache!=null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Pinning is stored as the entry's downloaded flag, the same flag a finished download sets.
     */
    public final void setPinned(final String key, final boolean pinned) {
        if (currentCache!=null) {
            currentCache.setDownloaded(key, pinned);
        }
    }

    // broadcast informing of a finished download
    final void broadcastDownloaded(String uri, String newFileName) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.DOWNLOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", uri);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH", newFileName);
        broadcastManager.sendBroadcast(msgIntent);
    }

    // broadcast informing of a file deleted from the cache
    final void broadcastDeleted(String uri, String filePath) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.DELETED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", uri);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Sent after a plain load has completed a switch and after a merge; listeners get only the
     * file name, not the entries.
     */
    final void broadcastLoaded(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.LOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.CANCELLED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
     * ERROR_MESSAGE, so listeners have to allow for the message extra being absent.
     */
    final void broadcastError() {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILE", "");
        broadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * The uri goes under FILE and the text under ERROR_MESSAGE, whereas the downloader error
     * branch puts the message itself under FILE.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.ERROR_MESSAGE", errorMessage);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILE", uri);
        broadcastManager.sendBroadcast(msgIntent);
    }

    // Start the saving service to persist the current cache
    private void saveCache(String fileName) {
        // Saves currentCache under the given name even when it is not currentFile, as the
        // SAVE_CACHE action does; startSave also registers the current map under that name.
        startSave(fileName, currentCache);
    }

    // switch the current cache to the named one, saving the current one first if it has a name
    public final void switchTo(String fileName) {
        // fileName must not be null, since length() is called on it; an empty name is ignored.
        if (fileName.length()>0) {
            if (currentCache != null) {

                // Switching to the file that is already current does nothing, so no save or load
                // is started.
                if (fileName.equals(currentFile)) return;

                // no current file name, so merge the current entries into the new cache
                if (currentFile == null || currentFile.length() <= 0) {
                    // With preLoad the unnamed entries are kept: they are merged into an already
                    // registered map, or stay as the new file's map and are merged into whatever
                    // the loader reports.
                    switchCache(fileName, true);
                    return;
                }
                // save the current file first
                saveCurrent();
            }
            // Without preLoad the previous entries live on only in the saved old file: a
            // registered map is adopted unchanged, and an unknown name starts from an empty map.
            switchCache(fileName, false);
        }
    }

    // switches the current cache - if the required one is in the registry already
    // uses it, otherwise creates a new one and loads it in a service
    private void switchCache(String fileName, boolean preLoad) {

        // Try to find it in the static list
        AudioCacheMap cache = getCache(fileName);

        // if it is not in the list then create and register it then load it into it
        if (cache == null) {
            // Without preLoad a fresh map replaces the current one before the load finishes; with
            // it the current map is kept, and LOADED merges it into the loaded one. It is
            // registered first, so the name maps to this object while the loader runs.
            if (!preLoad || currentCache == null) currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            // load it
            loadFile(fileName);
        } else {
            // An adopted map may come from the loader or from an earlier switch, so both listeners
            // are pointed at this service before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (preLoad) {
                if (currentCache != null && cache != currentCache) {
                    // merge copies the current entries into the registered map; it is skipped when
                    // both are the same object, so a map is never merged into itself.
                    cache.merge(currentCache);
                }
            }
            // it is already registered so set the current pointer to it
            currentCache = cache;
        }
        // Set on both paths, so currentFile names the new file even while its load is still
        // running.
        currentFile = fileName;
    }

    /**
     * Called when the last tracked download ends and from onDestroy; it saves currentCache under
     * currentFile, and startSave skips the save while currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, currentCache);
        }
    }

    private boolean hasChanged() {
        // Strictly greater, so a change stamped in the same millisecond that a save completed
        // counts as saved.
        return lastChangeTime>lastSaveTime;
    }

    // save whichever cache is the current running cache to its relevant (named) file
    private void saveCurrent() {
        // Registering first keeps the outgoing map findable by name after currentCache moves on,
        // so switching back reuses it without reading the file.
        registerCache(currentFile, currentCache);
        saveCache(currentFile);
    }

    // start the saver service for the name of the file and the particular cache to use
    private void startSave(String filename, AudioCacheMap cache) {
        // A second request for the name already being saved is dropped, not queued; empty names
        // and a null cache are skipped too.
        if (filename!=null&&filename.length()>0&&cache!=null&&!filename.equals(savingFile)) {
            Intent innerSaveIntent = new Intent(this, AudioCacheSaver.class);
            // the saver finds the cache in the registry
            registerCache(filename, cache);
            innerSaveIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME", filename);
            // savingFile is what the saver receiver matches results against.
            savingFile = filename;
            ContextCompat.startForegroundService(this, innerSaveIntent);
        }
    }

    final void loadFile(String filename) {
        // load the cache in a service
        if (filename!=null&&filename.length()>0&&!filename.equals(loadingFile)) {
            // A load of the name already loading is dropped; loadingFile stays set until the
            // loader reports LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
            Intent innerLoadIntent = new Intent(this, AudioCacheLoader.class);
            innerLoadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME", filename);
            loadingFile = filename;
            // Unlike the saver, the loader is started with plain startService.
            startService(innerLoadIntent);
            // A load started by any path also satisfies a queued request for the same name.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    public final void mergeAndDelete(String filename) {
        // Do nothing if the other file is the current one (otherwise it will get deleted)
        // or if it is marked as not found previously
        if (filename.length()>0&&!isMarkedNotFound(this, filename)&&!filename.equals(currentFile)) {
            // The loader's result comes back with MERGE_AND_DELETE set, so the loader receiver
            // merges instead of switching; loadingFile is not set, so a merge can run alongside a
            // normal load. filename must not be null, since length() is called on it.
            Intent mdIntent = new Intent(this, AudioCacheLoader.class);
            mdIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME", filename);
            mdIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.MERGE_AND_DELETE", true);
            startService(mdIntent);
        }
    }

    /**
     * The channel id audio_cache must match the channel created in onCreate on Android O and
     * later; setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more download, even though startForeground with the same id only
     * replaces the visible notification; this count decides when stopForeground runs.
     */
    private void showForegroundNotification(Notification notification) {
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before any receiver is registered, since registration and every broadcast go
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // downloaded files go to a folder of the app's own files
        AudioCacheMap.cacheDir = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; IMPORTANCE_LOW with lights,
        // vibration and badge turned off keeps the download notification quiet, and
        // VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared EMPTY instance, so entries are not written into
        // EMPTY.
        if (currentCache==null||currentCache==AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver==null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvitix.henriqueejulianooffline.FileDownloader.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; a broadcast
            // without categories would match anyway.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver==null) {
            // receiver for the results of saving a cache file
            IntentFilter asIntentFilter = new IntentFilter("com.pelvitix.henriqueejulianooffline.AudioCacheSaver.broadcast.SAVED");
            asIntentFilter.addAction("com.pelvitix.henriqueejulianooffline.AudioCacheSaver.broadcast.CANCELLED");
            asIntentFilter.addAction("com.pelvitix.henriqueejulianooffline.AudioCacheSaver.broadcast.ERROR");
            asIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, asIntentFilter);
                // Resetting the in-flight name at registration means no stale name blocks the
                // first startSave; loadingFile is reset the same way below.
                savingFile = "";
            }
        }

        if (loaderReceiver==null) {
            // receiver for the results of loading a cache file
            IntentFilter alIntentFilter = new IntentFilter("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.LOADED");
            alIntentFilter.addAction("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            alIntentFilter.addAction("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.CANCELLED");
            alIntentFilter.addAction("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast.ERROR");
            alIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, alIntentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver==null) {
            IntentFilter auIntentFilter = new IntentFilter("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.broadcast.SAVED");
            auIntentFilter.addAction("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.broadcast.CANCELLED");
            auIntentFilter.addAction("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.broadcast.ERROR");
            auIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // receiver for the results of the updater
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, auIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        //unregister all the receivers
        if (downloaderReceiver!=null) {
            // Unregistering first means results that arrive during shutdown are not applied to a
            // map that is about to be dropped.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // savingFile was cleared above, so this last save is not blocked by one still in flight.
        saveIfChanged();
        if (currentCache!=null) {
            // A map may still be held by the static registry, so detaching the listeners stops it
            // from calling back into this destroyed service.
            currentCache.statusListener=null;
            currentCache.deleteListener=null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must be non-null and carry an action; with START_NOT_STICKY the system does
        // not restart the service with a null intent after killing it.
        String action = intent.getAction();

        if (action.equals("com.pelvitix.henriqueejulianooffline.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.pelvitix.henriqueejulianooffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
            // if filename is blank - use the currently loaded filename
            if ((fileName==null||fileName.length()==0)&&currentFile!=null&&currentFile.length()>0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED the save is skipped unless hasChanged is true; without it the
            // current map is saved regardless, even under a name other than currentFile.
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged||hasChanged()) saveCache(fileName);
        } else if (action.equals("com.pelvitix.henriqueejulianooffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FILENAME");
            // if filename is blank - use the currently loaded filename
            if ((fileName==null||fileName.length()==0)&&currentFile!=null&&currentFile.length()>0) {
                fileName = currentFile;
            }
            // Reloading currentFile is allowed; the LOADED result then switches with preLoad, so
            // the current entries are merged into what was read.
            loadFile(fileName);
        } else if (action.equals("com.pelvitix.henriqueejulianooffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.pelvitix.henriqueejulianooffline.AudioCache.action.DOWNLOAD")) {
            // use the download service to fetch the url to the cache directory
            String url = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI");
            // OVERWRITE only decides whether an already downloaded file may be reused; the
            // downloader itself is always told not to overwrite.
            boolean overwrite = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.pelvitix.henriqueejulianooffline.AudioCache.action.DELETE")) {
            // Remove the downloaded file of the cache entry
            String key = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI");
            // Goes through the same checks as the public deleteCachedFile, including the
            // cache-enabled preference.
            deleteCachedFile(key);
        }
        // If the process is killed, the service is not restarted to deliver these requests again.
        return START_NOT_STICKY;
    }

    /**
     * Each read accessor falls back to false, an empty string or CacheItem.empty() once
     * currentCache is null after onDestroy.
     */
    public final boolean containsItem(String key) {
        boolean result = false;
        if (currentCache!=null) result = currentCache.contains(key);
        return result;
    }

    public final CacheItem getItem(String key) {
        if (currentCache!=null) return currentCache.getItem(key);
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        boolean result = false;
        if (currentCache!=null) result = currentCache.isDownloaded(key);
        return result;
    }

    public final String getFilePath(String key) {
        String result = "";
        if (currentCache!=null) result = currentCache.getFilePath(key);
        return result;
    }

    public final String getPartialPath(String key) {
        String result = "";
        if (currentCache!=null) result = currentCache.getPartialPath(key);
        return result;
    }

    public final String getCacheDirPath() {
        if (currentCache!=null) {
            return currentCache.getCacheDir();
        }
        return "";
    }

    /**
     * e.g. fileName track.mp3 in the cache directory audio_cache gives audio_cache/track.mp3.
     */
    public final String getCacheFilePath(String fileName) {
        return new File(getCacheDirPath(), fileName).getPath();
    }

    final boolean isDownloading(String key) {
        // A null key or an absent set both count as not downloading.
        return (downloadingUris!=null&&key!=null&&downloadingUris.contains(key));
    }

    // Download a file to the cache using the FileDownloader service.
    // If the file is already in the cache then this broadcasts that instead and returns true.
    // It also posts a foreground notification.
    public final boolean download(String url, boolean overwrite, boolean autoPlay,
                            PendingIntent pendingIntent) {
        // Returns true for a URL already in flight, without starting a second download or taking
        // another count.
        if (isDownloading(url)) {
            // already downloading so ignore
            return true;
        }
        if (currentCache!=null&&url!=null&&url.length()>0) {
            // The file must also still be on disk; a downloaded entry whose file is gone falls
            // through and is downloaded again.
            if (!overwrite && currentCache.isDownloaded(url)) {
                final String filePath = currentCache.getFilePath(url);
                boolean exists = new File(filePath).exists();
                if (exists) {
                    // Sets READY and reports ALREADY_IN_CACHE instead of DOWNLOADED; no download
                    // count is taken on this path.
                    currentCache.setStatus(url, CacheItem.CacheState.READY);

                    broadcastAlreadyCached(url, filePath);
                    // Playback is triggered directly here, because no downloader result will
                    // arrive to carry the intent.
                    if (autoPlay && pendingIntent != null) try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { }
                    return true;
                }
            }
            // With caching turned off nothing is queued and the method returns false, leaving the
            // entry's status as it was.
            if (CachePreferences.isCacheEnabled()) {
                currentCache.setStatus(url, CacheItem.CacheState.QUEUED);

                //Ensure the cache directory exists
                File dir = new File(currentCache.getCacheDir());
                // The result of mkdirs is not checked; it returns false whenever the folder
                // already exists.
                dir.mkdirs();

                // The target path is chosen and stored before the downloader starts, so
                // getFilePath already returns it while the download runs.
                String filePath = currentCache.newFilePath(url);
                currentCache.setFilePath(url, filePath);

                // Post a notification until we are done with the download list
                showForegroundNotification(getNotificationBuilder().setContentText("").build());

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", url);
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH", currentCache.getFilePath(url));
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current file name; if files are switched before it
                // ends, the receiver sees forCurrentFile false and records the result through
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent!=null) {
                    downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.pelvitix.henriqueejulianooffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The count was taken just before by showForegroundNotification, so each URI
                // tracked on this path pairs with one count.
                addDownloading(url);
                return true;
            }
        }
        return false;
    }

    private void broadcastAlreadyCached(String uri, String filePath) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.pelvitix.henriqueejulianooffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", uri);
        msgIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(msgIntent);
    }

    public final boolean downloadFile(String mediaUri) {
        // A plain download: an existing file is reused and nothing is played.
        return download(mediaUri, false, false, null);
    }

    // delete the downloaded file of a cache entry and mark the entry as not downloaded
    public final boolean deleteCachedFile(final String key) {
        // Returns false unless caching is enabled and the key is downloaded in the current map;
        // when the entry has no path, nothing changes but true is still returned.
        if (currentCache!=null&&key!=null&&key.length()>0&&CachePreferences.isCacheEnabled()&&currentCache.isDownloaded(key)) {
            final String filePath = currentCache.getFilePath(key);
            if (filePath != null && filePath.length() > 0) {
                boolean exists = new File(filePath).exists();
                if (exists) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCompleteListener() {
                        @Override
                        public void onDeleteComplete(boolean success) {
                            // currentCache is read when the callback runs, not when the delete was
                            // requested.
                            if (success) {
                                // update the status (in the cache)
                                currentCache.setDownloaded(key, false);
                                // Clearing the flag and setting READY matches the branch below for
                                // a file already gone, so both paths leave the entry ready to be
                                // downloaded again.
                                currentCache.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                // something went wrong
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // the file is already gone - just update the entry
                    currentCache.setDownloaded(key, false);
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Only queued or downloading items are cancelled
    public final void cancelDownload(String uri) {
        // The cancel only goes to the downloader; the status change and counter update happen when
        // its CANCELLED broadcast arrives.
        if (currentCache!=null&&uri!=null&&uri.length()>0) {
            CacheItem.CacheState currentState = currentCache.getStatus(uri);
            // e.g. an entry that is DOWNLOADED or in ERROR is left untouched and no request is
            // sent.
            if (currentState == CacheItem.CacheState.QUEUED || currentState == CacheItem.CacheState.DOWNLOADING) {
                final Intent downloadIntent = new Intent("com.pelvitix.henriqueejulianooffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.pelvitix.henriqueejulianooffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadIntent);
            }
        }
    }

    private void addDownloading(String uri) {
        if (downloadingUris==null) {
            // The set is recreated here after the receivers have set it to null on removing the
            // last key.
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
