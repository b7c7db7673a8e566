package com.garmevan.cakmade;

/**
 * Where a playlist manager is with a playlist; kept by name in the manager's preferences and sent
 * in its STATUS extras.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant breaks lookup of stored values.
     */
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
