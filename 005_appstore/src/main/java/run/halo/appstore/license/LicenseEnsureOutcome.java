package run.halo.appstore.license;

/**
 * Outcome for an automatic install-time license ensure attempt.
 */
public enum LicenseEnsureOutcome {
    NOT_REQUIRED,
    ALREADY_ACTIVE,
    ACTIVATING,
    ACTION_REQUIRED,
    CHECK_FAILED,
    CONFLICT
}
