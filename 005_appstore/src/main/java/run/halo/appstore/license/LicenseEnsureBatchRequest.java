/*
 * Optional list of installed applications to ensure licenses for.
 */
package run.halo.appstore.license;

import java.util.List;

import org.springframework.lang.Nullable;

public record LicenseEnsureBatchRequest(@Nullable List<InstalledApplicationIdentity> items) {
}
