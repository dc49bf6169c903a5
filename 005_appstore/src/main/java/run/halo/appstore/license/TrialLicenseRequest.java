package run.halo.appstore.license;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request payload used to request a trial license.
 *
 * @param appName application name in store platform
 */
public record TrialLicenseRequest(
    @Schema(requiredMode = REQUIRED)
    String appName
) {
}
