package run.halo.appstore.license;

/**
 * Store license usage deletion result.
 */
public enum LicenseUsageDeletionResult {
    DELETED,
    NOT_FOUND
}
