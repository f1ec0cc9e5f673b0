/*
 * Declares the listener through which a cache map reports an entry's changed state.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * The cache as its clients see it; implemented by AudioCacheService.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
