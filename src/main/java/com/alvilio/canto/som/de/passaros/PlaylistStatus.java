package com.alvilio.canto.som.de.passaros;

/**
 * The state a PlaylistManager stores in its preferences and broadcasts by name
 * (extra STATUS).
 */
public enum PlaylistStatus {
    /**
     * The names are stored and broadcast, so renaming a value breaks saved state.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
