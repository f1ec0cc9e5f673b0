/*
 * Reads a JSON cache file into a new bounded map on the worker thread of an IntentService. It
 * hands the map to AudioCacheService unless the service was stopped meanwhile, then broadcasts the
 * outcome locally. AudioCacheUpdater also uses the static read. The broadcast action ends in the
 * result word and passes back the request's file name and merge flag, so receivers decide what to
 * do with the loaded map.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Loads a cache file of the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED. One request at a time,
 * in order.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.pelvitix.henriqueejulianooffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.pelvitix.henriqueejulianooffline.extra.MERGE_AND_DELETE";

    // set when the service is stopped while a request runs
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = read(this, fileName);
            // Checked after the read, so a map read while the service was being stopped is dropped
            // instead of registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException, its superclass, so a missing
            // file is reported apart from an unreadable one.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from CacheState.valueOf when a stored state name is
            // unknown.
            result = "ERROR";
        }
        Intent msgIntent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCacheLoader.broadcast." + result);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only passed back; this service never merges anything itself.
        msgIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Reads a file written by AudioCacheSaver.write; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        byte[] data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        JSONArray entries = new JSONArray(new String(data, Charset.forName("UTF-8")));
        // Entries are put in file order, which AudioCacheSaver writes least recently used first,
        // so the recency order is rebuilt. If the file holds more entries than the default size,
        // the earliest ones are evicted as later ones are put, their files deleted as in any
        // eviction.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            // The stored key "downloaded" fills the pinned field.
            item.pinned = entry.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            cache.putItem(entry.getString("url"), item);
        }
        return cache;
    }
}
