/*
 * Runs as a foreground IntentService that writes a registered cache map as JSON to the app's
 * private files and broadcasts the outcome. onStartCommand raises the notification before each
 * request is queued. onHandleIntent looks up the map by file name and calls write. onDestroy sets
 * cancelled and removes the notification. AudioCacheUpdater reuses all of this through the package
 * constructor with its own name and notification id, overriding only onHandleIntent.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Writes the cache registered under a file name (AudioCacheService.getCache) to that file of the
 * app's private files and reports SAVED, ERROR or CANCELLED. One request at a time, in order.
 * Started with startForegroundService, so it runs in the foreground; AudioCacheUpdater runs the
 * same way.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.pelvitix.henriqueejulianooffline.extra.FILENAME";

    /**
     * Each class passes its own id, so the saver's and the updater's foreground notifications are
     * separate.
     */
    private final int notificationId;

    // set when the service is stopped while a request runs
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 4697101);
    }

    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued for the worker thread, so the service
        // enters the foreground soon after startForegroundService.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result;
        // A request handled after the service began stopping writes nothing.
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache == null) {
            result = "ERROR";
        } else {
            try {
                write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent msgIntent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCacheSaver.broadcast." + result);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * One JSON array of {url, fileName, downloaded, state, progress}; replaces the file whole.
     */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // snapshot gives copies taken under the map's lock, so later changes to the map do not
        // affect this write. Its least-recently-used-first order is what lets AudioCacheLoader
        // rebuild recency.
        for (Map.Entry<String, CacheItem> e : cache.snapshot().entrySet()) {
            JSONObject entry = new JSONObject();
            entry.put("url", e.getKey());
            entry.put("fileName", e.getValue().fileName);
            entry.put("downloaded", e.getValue().pinned);
            entry.put("state", e.getValue().state.name());
            entry.put("progress", e.getValue().progress);
            entries.put(entry);
        }
        // A JSONException from building the entries is thrown before this point, so the old file
        // stays untouched.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // AtomicFile writes to the side and swaps the result in on finishWrite, so a reader sees
        // either the old content or the new, never a mix.
        FileOutputStream out = file.startWrite();
        try {
            out.write(entries.toString().getBytes(Charset.forName("UTF-8")));
            file.finishWrite(out);
        } catch (IOException e) {
            // Discards the partial write and leaves the previous file in place before rethrowing.
            file.failWrite(out);
            throw e;
        }
    }

    /**
     * Puts the started service in the foreground, as startForegroundService requires, on the cache's
     * notification channel, which AudioCacheService (the only one to start this service) creates.
     */
    private void startForeground() {
        // The channel id must match the one AudioCacheService creates.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        startForeground(notificationId, notification);
    }
}
