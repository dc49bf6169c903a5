/*
 * Identifies an installed app by its kind and name; the schema marks both as required.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import run.halo.appstore.update.InstalledAppKind;

public record InstalledApplicationIdentity(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        InstalledAppKind kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String name) {
}
