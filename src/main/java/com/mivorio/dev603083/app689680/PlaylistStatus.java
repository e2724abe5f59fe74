package com.mivorio.dev603083.app689680;

/**
 * The state of a playlist manager's work, kept by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
