/*
 * Wrapper holding the license rows returned for installed apps.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record InstalledApplicationLicenseList(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        List<InstalledApplicationLicenseItem> items) {

    /**
     * List.copyOf makes the list unmodifiable and throws NullPointerException for a null list or
     * null entries.
     */
    public InstalledApplicationLicenseList {
        items = List.copyOf(items);
    }
}
