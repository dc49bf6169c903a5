package run.halo.appstore.license;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import run.halo.appstore.update.InstalledAppKind;

/**
 * Single install item result.
 */
public record LicenseEnsureItemResult(@Schema(requiredMode = REQUIRED) InstalledAppKind kind,
                                      @Schema(requiredMode = REQUIRED) String name,
                                      @Schema(requiredMode = REQUIRED) String storeAppName,
                                      @Schema(requiredMode = REQUIRED) LicenseEnsureResult license) {
}
