package run.halo.appstore.application;

/**
 * Values collected in the blockers list of ApplicationInstallation, alongside its upgradeable
 * flag.
 */
public enum ApplicationBlocker {
    INCOMPATIBLE,
    NOT_DOWNLOADABLE,
    NO_RELEASE,
    INVALID_RELEASE_VERSION,
    INVALID_CURRENT_VERSION,
    STORE_APP_NOT_FOUND,
    STORE_TYPE_MISMATCH
}
