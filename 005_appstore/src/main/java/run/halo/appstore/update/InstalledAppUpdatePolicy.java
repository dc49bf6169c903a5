/*
 * Derives an update status for one installed application from its bound Store entry and the
 * running platform version. It also turns that result into a list of blockers. Checks run in a
 * fixed order: missing Store entry, kind mismatch, no release, unparsable release version. After
 * those come compatibility and downloadability, then the current-version parse, and finally a
 * semantic version comparison. Each early exit still returns a full record through one builder.
 * Whether an update may be applied is decided there in one place.
 */
package run.halo.appstore.update;

import java.util.ArrayList;
import java.util.List;

import org.semver4j.Semver;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import run.halo.appstore.application.ApplicationBlocker;
import run.halo.appstore.client.StoreApplication;
import run.halo.appstore.client.StoreRelease;

/**
 * Evaluates installed application update availability from Store facts.
 */
@Component
public class InstalledAppUpdatePolicy {

    /**
     * A platform version that parses to this value counts as unknown. It is then incompatible with
     * any requirement other than blank or "*".
     */
    private static final String INDETERMINATE_HALO_VERSION = "0.0.0";

    public InstalledAppUpdate evaluate(
        InstalledApp local,
        @Nullable StoreApplication store,
        String haloVersion
    ) {
        if (store == null) {
            return result(local, null, InstalledAppUpdateStatus.STORE_APP_NOT_FOUND,
                null, null);
        }
        StoreRelease release = store.latestRelease();
        // The type check comes before the release check, so a mismatched Store entry is reported
        // as a mismatch even when it has no release.
        if (!matches(local.kind(), store.type())) {
            return result(local, store, InstalledAppUpdateStatus.STORE_TYPE_MISMATCH,
                null, null);
        }
        if (release == null) {
            return result(local, store, InstalledAppUpdateStatus.NO_RELEASE,
                null, null);
        }
        Semver latestVersion = parse(release.version());
        if (latestVersion == null) {
            return result(local, store, InstalledAppUpdateStatus.INVALID_RELEASE_VERSION,
                null, null);
        }
        // Compatibility and downloadability are only judged once a usable release exists. Earlier
        // exits leave both null, so the blockers method adds nothing beyond the status blocker for
        // them.
        boolean compatible = isCompatible(haloVersion, release.requires());
        boolean downloadable = store.downloadable();
        Semver currentVersion = parse(local.currentVersion());
        if (currentVersion == null) {
            return result(local, store, InstalledAppUpdateStatus.INVALID_CURRENT_VERSION,
                compatible, downloadable);
        }
        // For example, current 1.2.0 against latest 1.3.0 compares negative and gives
        // UPDATE_AVAILABLE. 2.0.0 against 1.3.0 gives AHEAD_OF_STORE, and equal versions give
        // UP_TO_DATE.
        int comparison = currentVersion.compareTo(latestVersion);
        InstalledAppUpdateStatus status = comparison == 0
            ? InstalledAppUpdateStatus.UP_TO_DATE
            : comparison > 0
                ? InstalledAppUpdateStatus.AHEAD_OF_STORE
                : InstalledAppUpdateStatus.UPDATE_AVAILABLE;
        return result(local, store, status, compatible, downloadable);
    }

    /**
     * UP_TO_DATE, AHEAD_OF_STORE and UPDATE_AVAILABLE add no status blocker. Only an explicit
     * false for compatible or downloadable adds its own blocker, since null means not judged. The
     * returned list cannot be modified.
     */
    public List<ApplicationBlocker> blockers(InstalledAppUpdate update) {
        ArrayList<ApplicationBlocker> blockers = new ArrayList<>();
        switch (update.status()) {
            case STORE_APP_NOT_FOUND -> blockers.add(ApplicationBlocker.STORE_APP_NOT_FOUND);
            case STORE_TYPE_MISMATCH -> blockers.add(ApplicationBlocker.STORE_TYPE_MISMATCH);
            case NO_RELEASE -> blockers.add(ApplicationBlocker.NO_RELEASE);
            case INVALID_CURRENT_VERSION -> blockers.add(ApplicationBlocker.INVALID_CURRENT_VERSION);
            case INVALID_RELEASE_VERSION -> blockers.add(ApplicationBlocker.INVALID_RELEASE_VERSION);
            default -> {
                // No status blocker.
            }
        }
        if (Boolean.FALSE.equals(update.compatible())) {
            blockers.add(ApplicationBlocker.INCOMPATIBLE);
        }
        if (Boolean.FALSE.equals(update.downloadable())) {
            blockers.add(ApplicationBlocker.NOT_DOWNLOADABLE);
        }
        return List.copyOf(blockers);
    }

    private InstalledAppUpdate result(
        InstalledApp local,
        @Nullable StoreApplication store,
        InstalledAppUpdateStatus status,
        @Nullable Boolean compatible,
        @Nullable Boolean downloadable
    ) {
        // Latest version and requires are copied from the Store release whenever one exists. So
        // even INVALID_RELEASE_VERSION reports the raw version string.
        StoreRelease release = store == null ? null : store.latestRelease();
        // All three conditions must hold. An available update that is incompatible or not
        // downloadable, or that was not judged, stays non-upgradeable.
        boolean upgradeable = status == InstalledAppUpdateStatus.UPDATE_AVAILABLE
            && Boolean.TRUE.equals(compatible)
            && Boolean.TRUE.equals(downloadable);
        return new InstalledAppUpdate(
            local.kind(),
            local.name(),
            local.displayName(),
            local.storeAppName(),
            local.currentVersion(),
            release == null ? null : release.version(),
            release == null ? null : release.requires(),
            status,
            compatible,
            downloadable,
            local.inDevelopment(),
            upgradeable
        );
    }

    /**
     * Matches on enum constant names, so PLUGIN pairs only with a Store type named PLUGIN.
     */
    private boolean matches(InstalledAppKind kind, StoreApplication.Type type) {
        return kind.name().equals(type.name());
    }

    @Nullable
    private Semver parse(@Nullable String version) {
        if (!StringUtils.hasText(version)) {
            return null;
        }
        // Blank or invalid input yields null rather than an exception, which lets callers map it
        // to a status.
        String normalized = version.trim();
        return Semver.isValid(normalized) ? Semver.parse(normalized) : null;
    }

    public boolean isCompatible(@Nullable String haloVersion, @Nullable String requires) {
        // A missing or "*" requirement is compatible even when the platform version is unknown.
        if (!StringUtils.hasText(requires) || "*".equals(requires.trim())) {
            return true;
        }
        Semver current = parse(haloVersion);
        if (current == null || INDETERMINATE_HALO_VERSION.equals(current.getVersion())) {
            return false;
        }
        String normalizedRequires = requires.trim();
        // A bare version such as "2.10.0" becomes ">=2.10.0". Other strings are passed to the
        // range check unchanged.
        if (normalizedRequires.matches("^\\d+\\.\\d+\\.\\d+$")) {
            normalizedRequires = ">=" + normalizedRequires;
        }
        try {
            // Pre-release and build parts are dropped first, so 2.11.0-beta.1 is checked as 2.11.0
            // and satisfies ">=2.10.0". A range the library rejects counts as incompatible.
            return current.withClearedPreReleaseAndBuild().satisfies(normalizedRequires);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

}
