/*
 * One row of a license listing, pairing an installed app's kind and name with its bound store app
 * name and its license view.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import run.halo.appstore.update.InstalledAppKind;

public record InstalledApplicationLicenseItem(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        InstalledAppKind kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String storeAppName,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        InstalledApplicationLicense license) {

}
