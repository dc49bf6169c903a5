package run.halo.app.infra.utils;

import org.semver4j.Semver;

/**
 * Platform stand-in: semantic version checks.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Tells whether the version satisfies the constraint, such as "&gt;=2.20.0".
     */
    public static boolean checkVersionConstraint(String version, String constraint) {
        Semver semver = Semver.coerce(version);
        return semver != null && semver.satisfies(constraint);
    }
}
