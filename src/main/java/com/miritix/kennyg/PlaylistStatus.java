/*
 * Lists the states of a playlist's load, feed expansion and save, each with an in-progress,
 * success and error state; loading and expanding also have a cancelled state.
 */
package com.miritix.kennyg;

/**
 * State of a screen's stored playlist, kept by its PlaylistManager. Persisted by {@code name()}:
 * never rename a constant.
 */
public enum PlaylistStatus {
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
