package com.fenlatix.btslyricswallpaper;

/**
 * Where a playlist manager's last request stands. Stored by name() in the manager's preferences
 * and sent by name() in the STATUS extra, so renaming a constant breaks values already stored.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
