/*
 * Update verdict for one installed app, built from the update policy's outcome and its blockers.
 */
package run.halo.appstore.update;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springframework.lang.Nullable;

import run.halo.appstore.application.ApplicationBlocker;

public record InstalledApplicationUpdate(
    @Schema(nullable = true) @Nullable String latestVersion,
    @Schema(nullable = true) @Nullable String requires,
    @Schema(requiredMode = REQUIRED) InstalledAppUpdateStatus status,
    @Schema(nullable = true) @Nullable Boolean compatible,
    @Schema(nullable = true) @Nullable Boolean downloadable,
    @Schema(requiredMode = REQUIRED) boolean upgradeable,
    @Schema(requiredMode = REQUIRED) List<ApplicationBlocker> blockers
) {

    /**
     * blockers becomes an unmodifiable copy, so a null list or a null element fails construction.
     */
    public InstalledApplicationUpdate {
        blockers = List.copyOf(blockers);
    }
}
