/*
 * The request to finalize an installation of a local app identified by kind and name, with the
 * expected version and whether rebinding was confirmed. rebindConfirmed is boxed, so an absent
 * value arrives as null.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

import run.halo.appstore.update.InstalledAppKind;

public record InstallationFinalizeRequest(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstalledAppKind localKind,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String localName,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String expectedVersion,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Boolean rebindConfirmed) {
}
