package com.ixbetec.pd;

/**
 * Where a playlist manager stands with its playlist.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /**
     * A saved playlist loaded again ends at FRESH. The first start, which saves the samples, ends
     * at SAVED.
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
