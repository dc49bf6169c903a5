/*
 * Plugin enablement and lifecycle phase, either of which may be unknown.
 */
package run.halo.appstore.update;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

import run.halo.app.core.extension.Plugin;

public record InstalledPluginState(
    @Schema(nullable = true) @Nullable Boolean enabled,
    @Schema(nullable = true) @Nullable Plugin.Phase phase
) {
}
