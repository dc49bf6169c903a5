/*
 * Reasons a LicenseEnsureResult can carry next to its outcome, covering active, in-progress,
 * selected, missing, conflicting and failed cases.
 */
package run.halo.appstore.license;

/**
 * Reason carried by an automatic ensure result.
 */
public enum LicenseEnsureReason {
    NOT_REQUIRED,
    ACTIVE_ACTIVATION,
    ACTIVATION_IN_PROGRESS,
    ACTIVATION_DELETING,
    PRO_ACTIVATION_SELECTED,
    STORE_LICENSE_SELECTED,
    NO_ELIGIBLE_LICENSE,
    DUPLICATE_ACTIVATIONS,
    CONCURRENT_MUTATION,
    SOURCE_CLEANUP_FAILED,
    DISCOVERY_FAILED
}
