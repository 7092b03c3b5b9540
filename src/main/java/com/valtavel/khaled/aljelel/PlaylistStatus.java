package com.valtavel.khaled.aljelel;

/**
 * The state of the playlist manager's last request. It is kept in shared preferences and sent by
 * name with the manager's broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** The saved file was read and is young enough to use. */
    FRESH,
    /** The saved file was read but is older than the allowed age. */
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
