/*
 * Response shape for one installed theme or plugin: local identity and version, plugin state,
 * theme activation, license summary, and optional store and update data.
 */
package run.halo.appstore.update;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

import run.halo.appstore.license.InstalledApplicationLicense;

/**
 * In the inventory service, activated is set only for themes, and store and update stay null when
 * the store could not be reached.
 */
public record InstalledApplication(
    @Schema(requiredMode = REQUIRED) InstalledAppKind kind,
    @Schema(requiredMode = REQUIRED) String name,
    @Schema(requiredMode = REQUIRED) String displayName,
    @Schema(requiredMode = REQUIRED) String storeAppName,
    @Schema(nullable = true) @Nullable String currentVersion,
    @Schema(requiredMode = REQUIRED) boolean inDevelopment,
    @Schema(nullable = true) @Nullable InstalledPluginState pluginState,
    @Schema(nullable = true) @Nullable Boolean activated,
    @Schema(requiredMode = REQUIRED) InstalledApplicationLicense license,
    @Schema(nullable = true) @Nullable InstalledApplicationStore store,
    @Schema(nullable = true) @Nullable InstalledApplicationUpdate update
) {
}
