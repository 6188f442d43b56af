/*
 * Names the running, failed, cancelled and finished states of a playlist manager's load, expand
 * and save steps, plus STALE, FRESH and NOT_FOUND.
 */
package com.quaririo.masteranburungkenari;

/**
 * Status of the last load, expand or save of a playlist manager. The managers store name() in
 * their preferences and read it back with valueOf, so the constant names are a stored format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    NOT_FOUND,
    STALE,
    FRESH,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
