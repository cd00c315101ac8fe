/*
 * Values run from in-progress steps to outcomes such as EXPANDED, SAVED, STALE, FRESH and
 * NOT_FOUND.
 */
package com.bellarix.lagurara;

/**
 * State of a playlist manager's last job; stored and broadcast by name().
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, CANCELLED_LOADING, ERROR_LOADING, CANCELLED_EXPANDING,
    EXPANDED, ERROR_EXPANDING, STALE, FRESH, NOT_FOUND, SAVED, ERROR_SAVING
}
