/*
 * Describes a prepared installation target: the source store application and its display name, the
 * local application it maps to, the installation mode, the target version and the download URL.
 * The schema marks all six required.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record PreparedApplicationInstallation(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String storeAppName,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String displayName,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        LocalApplicationIdentity local,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        InstallationMode mode,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String targetVersion,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String downloadUrl
) {
}
