/*
 * Names each stage of a playlist manager's load, expand and save jobs, plus an UNKNOWN value.
 */
package cloud.torviria.minchawitahfid;

/**
 * Where a playlist manager's last job stands. The managers store the name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
