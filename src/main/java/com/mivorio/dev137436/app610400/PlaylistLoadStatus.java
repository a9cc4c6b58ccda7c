/*
 * A plain enum; each constant names one step of loading, expanding or saving, or how that step
 * ended.
 */
package com.mivorio.dev137436.app610400;

/**
 * What the playlist manager last did, kept by name in its preferences.
 */
public enum PlaylistLoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
