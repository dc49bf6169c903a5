/*
 * Per-application outcomes of a batch license ensure request.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record LicenseEnsureBatchResult(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<LicenseEnsureItemResult> items) {
}
