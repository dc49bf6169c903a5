/*
 * Carries a request to update an application that is already installed locally. It is tagged with
 * the fixed type "installed-update" and names both the version expected now and the version
 * expected after the update.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record InstalledUpdateInstallationIntent(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "installed-update")
        String type,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        LocalApplicationIdentity local,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String expectedCurrentVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String expectedTargetVersion
) {

    /**
     * Fills in the type discriminator, so code that builds this intent does not have to supply
     * that string.
     */
    public InstalledUpdateInstallationIntent(
            LocalApplicationIdentity local,
            String expectedCurrentVersion,
            String expectedTargetVersion
    ) {
        this("installed-update", local, expectedCurrentVersion, expectedTargetVersion);
    }
}
