/*
 * Response record built by the update policy that joins a local application's identity and version
 * with facts from the latest Store release. The nullable fields stay null when the Store checks
 * stop before they can be judged. Upgradeable is true only for an available update that is both
 * compatible and downloadable.
 */
package run.halo.appstore.update;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record InstalledAppUpdate(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstalledAppKind kind,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String name,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String displayName,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String storeAppName,
    @Nullable
    @Schema(nullable = true)
    String currentVersion,
    @Nullable
    @Schema(nullable = true)
    String latestVersion,
    @Nullable
    @Schema(nullable = true)
    String requires,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstalledAppUpdateStatus status,
    @Nullable
    @Schema(nullable = true)
    Boolean compatible,
    @Nullable
    @Schema(nullable = true)
    Boolean downloadable,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    boolean inDevelopment,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    boolean upgradeable
) {
}
