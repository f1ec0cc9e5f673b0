/*
 * Answers the cache setting queries with constants: caching is always on and automatic download is
 * always off.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Cache settings. The app has no settings screen, so these are fixed.
 */
public final class CachePreferences {
    /**
     * The private constructor means the class is never created; only the static queries are used.
     */
    private CachePreferences() {
    }

    // caching is on: every download goes through it
    public static boolean isCacheEnabled() {
        return true;
    }

    // QUEUED entries are not started again by the screens' cache sync
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
