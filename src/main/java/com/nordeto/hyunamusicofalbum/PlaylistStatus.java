package com.nordeto.hyunamusicofalbum;

/**
 * The state of a playlist manager's last load, expansion or save.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /**
     * Reported after a start that reads the saved album back from its file.
     */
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
