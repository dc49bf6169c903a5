/*
 * Outcomes an update check can report for one installed app.
 */
package run.halo.appstore.update;

public enum InstalledAppUpdateStatus {
    STORE_APP_NOT_FOUND,
    STORE_TYPE_MISMATCH,
    NO_RELEASE,
    INVALID_RELEASE_VERSION,
    INVALID_CURRENT_VERSION,
    UP_TO_DATE,
    AHEAD_OF_STORE,
    UPDATE_AVAILABLE
}
