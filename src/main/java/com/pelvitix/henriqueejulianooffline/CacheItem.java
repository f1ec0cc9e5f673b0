/*
 * A mutable record for one cache entry; empty() gives an unpinned entry with state NONE, an empty
 * file name and progress 0.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * One entry of the audio cache. pinned is the downloaded flag; fileName is relative to the cache
 * folder; progress is the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean pinned;
    /**
     * Starts empty rather than null, so callers can join it to a folder path without a null check.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
