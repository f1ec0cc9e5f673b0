/*
 * Loads or reuses the named cache map, records one key as downloaded at a given path, and writes
 * the file back through AudioCacheSaver.write. Using the registered map when there is one means
 * its status listener sees the change, and later saves of that map keep it. The foreground start
 * and the cancelled flag come from AudioCacheSaver.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY downloaded
 * at PATH in the cache AUDIO_CACHE_FILENAME (the registered map if there is one, else the file)
 * and saves that file. Reports SAVED, CANCELLED or ERROR with the request's extras. Runs in the
 * foreground as AudioCacheSaver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 4697102);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.KEY");
        String path = intent.getStringExtra("com.pelvitix.henriqueejulianooffline.extra.PATH");
        String result;
        try {
            // A missing file starts an empty map, so the first download recorded creates the file.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Checked after any read and before anything is changed, so a stopped request leaves
            // both the map and the file as they were.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Each of these three calls passes the new state to the map's status listener; on
                // a new key the first call creates the record.
                cache.setFilePath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cache);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from reading a file that holds an unknown state name.
            result = "ERROR";
        }
        Intent msgIntent = new Intent("com.pelvitix.henriqueejulianooffline.AudioCacheUpdater.broadcast." + result);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, key and path included, so receivers can match the
        // reply to their request.
        msgIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }

}
