/*
 * Picks one license for automatic use from a list, or none at all.
 */
package run.halo.appstore.license;

import java.time.Clock;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Selects stable automatic-install eligibility from the bound Store account only.
 */
public final class StoreLicenseSelectionPolicy {

    private StoreLicenseSelectionPolicy() {
    }

    /**
     * Keeps licenses with zero uses whose expiry is absent or strictly after now, so a license
     * expiring exactly now is dropped. It then takes the minimum by: non-trial before trial,
     * method rank, later expiry first, then name ascending as a stable tiebreak. For example, a
     * paid monthly license beats a trial lifetime one. An empty list, or one that filtering
     * empties, gives Optional.empty.
     */
    public static Optional<StoreLicense> select(List<StoreLicense> licenses, Clock clock) {
        Instant now = clock.instant();
        return licenses.stream()
            .filter(license -> license.uses() == 0)
            .filter(license -> license.expiresAt() == null || license.expiresAt().isAfter(now))
            .min(Comparator.comparing(StoreLicense::trial)
                .thenComparingInt(license -> methodRank(license.method()))
                .thenComparing(StoreLicenseSelectionPolicy::expiryRank, Comparator.reverseOrder())
                .thenComparing(StoreLicense::name));
    }

    /**
     * A lower rank is preferred; a null method ranks after monthly.
     */
    private static int methodRank(StoreLicenseMethod method) {
        if (method == null) {
            return 3;
        }
        return switch (method) {
            case lifetime -> 0;
            case yearly -> 1;
            case monthly -> 2;
        };
    }

    private static Instant expiryRank(StoreLicense license) {
        // A null expiry maps to Instant.MAX, so with the reversed order, licenses that never
        // expire sort first.
        return license.expiresAt() == null ? Instant.MAX : license.expiresAt();
    }
}
