/*
 * Describes what an installation would do: which local app it touches, the mode, and the change of
 * version; only currentVersion may be null.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record InstallationTargetPreview(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String displayName,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    LocalApplicationIdentity local,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstallationMode mode,
    @Nullable
    @Schema(nullable = true)
    String currentVersion,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String targetVersion) {
}
