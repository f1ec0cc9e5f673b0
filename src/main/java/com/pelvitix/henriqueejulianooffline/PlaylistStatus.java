/*
 * Steps of loading, expanding and saving a list, each with running, done and error values, plus
 * cancelled for loading and expanding; UNKNOWN comes before any step.
 */
package com.pelvitix.henriqueejulianooffline;

/**
 * Status of a playlist manager, stored by name() under the preference key STATUS.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
