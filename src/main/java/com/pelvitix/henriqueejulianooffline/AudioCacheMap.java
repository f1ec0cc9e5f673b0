/*
 * Keeps per-uri download records in an access-ordered LinkedHashMap whose removeEldestEntry
 * enforces the capacity and deletes the evicted entry's downloaded file. All reads and writes
 * synchronize on the map. Every setter goes through entry, which creates a missing record, and
 * then through changed, which passes the new state to statusListener. Lookups through getItem
 * refresh recency, while contains does not. snapshot copies the records in recency order for
 * saving, and putItem takes them back when loading.
 */
package com.pelvitix.henriqueejulianooffline;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded uri -> CacheItem map, least recently used entry evicted first (its downloaded file is
 * deleted and reported to deleteListener). Every change is reported to statusListener.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onFileDeleted(String uri, String filePath, boolean succeeded);
    }

    /**
     * Capacity zero means any entry put into it is evicted at once, so its getItem always returns
     * CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // a download's data goes to its file path plus this until it is complete
    static final String PARTIAL_SUFFIX = ".part";

    // the folder of downloaded files, set when AudioCacheService is created
    static String cacheDir = "";

    public CacheDeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true access-order flag moves an entry to the end on every get or put, so the eldest
        // entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; since puts add one entry at a time, removing one eldest
                // keeps the size at most capacity. Example: with capacity 2 holding a and b,
                // putting c evicts a.
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                if (item.pinned && item.fileName.length() > 0) {
                    File file = new File(cacheDir, item.fileName);
                    // A file that is already gone counts as deleted.
                    boolean succeeded = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), succeeded);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creating the record on demand lets setters work on uris never seen before; the put may evict
     * the eldest entry.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem item) {
        if (statusListener != null) statusListener.onStatusChanged(uri, item.state);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A miss returns a new empty item without adding it to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        item.state = state;
        changed(uri, item);
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = entry(uri);
        item.progress = progress;
        changed(uri, item);
    }

    public synchronized void updateItem(String uri, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        item.progress = progress;
        item.state = state;
        changed(uri, item);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = entry(uri);
        item.pinned = downloaded;
        changed(uri, item);
    }

    public String getCacheDir() {
        return cacheDir;
    }

    // full path of the entry's file, "" if it has none
    public synchronized String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        return fileName.length() > 0 ? new File(cacheDir, fileName).getPath() : "";
    }

    // where the entry's file is written while it downloads, "" if it has no file
    public synchronized String getPartialPath(String uri) {
        String path = getFilePath(uri);
        return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
    }

    // files lie directly in the cache folder, so only the name is kept
    public synchronized void setFilePath(String uri, String fullPath) {
        CacheItem item = entry(uri);
        // A path in another folder keeps only its last name, so getFilePath then points into
        // cacheDir.
        item.fileName = new File(fullPath).getName();
        changed(uri, item);
    }

    // a path in the cache folder for the uri's file: a hash of the uri and its last segment
    public String newFilePath(String uri) {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the tail, so an extension survives a long name.
        if (name.length() > 64) name = name.substring(name.length() - 64);
        // The hash is of the whole uri, query included, so uris differing only in their query get
        // different files; toHexString prints a negative hash as unsigned hex.
        return new File(cacheDir, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Adds other's entries, which win over this map's, except that a downloaded file known to
     * only one of the two is kept.
     */
    public void merge(AudioCacheMap other) {
        // Copied before taking this map's lock, so the two maps' locks are never held together.
        Map<String, CacheItem> otherItems = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : otherItems.entrySet()) {
                CacheItem from = e.getValue();
                CacheItem item = entry(e.getKey());
                // Example: if this map has a pinned file and other has an unpinned record for the
                // same uri, the file is kept. State and progress still come from other.
                if (from.pinned || !item.pinned) {
                    item.pinned = from.pinned;
                    item.fileName = from.fileName;
                }
                item.state = from.state;
                item.progress = from.progress;
                changed(e.getKey(), item);
            }
        }
    }

    // copies of the entries, least recently used first (AudioCacheSaver writes them)
    synchronized Map<String, CacheItem> snapshot() {
        // Iterating entrySet does not change access order, so copying leaves recency as it was.
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.pinned = e.getValue().pinned;
            item.fileName = e.getValue().fileName;
            item.state = e.getValue().state;
            item.progress = e.getValue().progress;
            copy.put(e.getKey(), item);
        }
        return copy;
    }

    // adds an entry as read from a cache file (AudioCacheLoader)
    synchronized void putItem(String uri, CacheItem item) {
        // Stores the given object itself without resetting any field; the put may evict the eldest
        // entry.
        items.put(uri, item);
    }
}
