/*
 * Describes one installed application and its update state: current and latest versions, the
 * requirement string, the update status, compatibility and downloadability, the development and
 * upgradeable flags, the plugin state and a list of blockers. Fields marked nullable may be
 * absent. The kind, name, display name, status, both booleans and blockers are declared required
 * in the schema.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springframework.lang.Nullable;

import run.halo.appstore.update.InstalledAppKind;
import run.halo.appstore.update.InstalledAppUpdateStatus;
import run.halo.appstore.update.InstalledPluginState;

public record ApplicationInstallation(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) InstalledAppKind kind,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String displayName,
    @Nullable @Schema(nullable = true) String currentVersion,
    @Nullable @Schema(nullable = true) String latestVersion,
    @Nullable @Schema(nullable = true) String requires,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) InstalledAppUpdateStatus status,
    @Nullable @Schema(nullable = true) Boolean compatible,
    @Nullable @Schema(nullable = true) Boolean downloadable,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean inDevelopment,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean upgradeable,
    @Nullable @Schema(nullable = true) InstalledPluginState pluginState,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ApplicationBlocker> blockers
) {

    /**
     * Copies blockers into an immutable list, so later changes to the caller's list do not show
     * through. A null list or a null entry throws NullPointerException.
     */
    public ApplicationInstallation {
        blockers = List.copyOf(blockers);
    }
}
