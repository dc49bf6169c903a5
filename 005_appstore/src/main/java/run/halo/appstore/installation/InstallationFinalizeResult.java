/*
 * Reports what finalizing produced: which store app was linked to which local app, at which
 * installed version, and the license outcome. bindingUpdated is a primitive, so it is never null
 * and defaults to false.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

import run.halo.appstore.license.LicenseEnsureResult;
import run.halo.appstore.update.InstalledAppKind;

public record InstallationFinalizeResult(@Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String appName,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            InstalledAppKind localKind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String localName,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String installedVersion,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            boolean bindingUpdated,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            LicenseEnsureResult license) {
}
