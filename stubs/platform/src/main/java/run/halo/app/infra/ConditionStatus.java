package run.halo.app.infra;

/**
 * Platform stand-in: whether a condition holds.
 */
public enum ConditionStatus {
    TRUE, FALSE, UNKNOWN
}
