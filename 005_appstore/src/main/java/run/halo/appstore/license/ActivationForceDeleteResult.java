/*
 * Pairs an activation name with a deleted flag; the schema marks both required.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

public record ActivationForceDeleteResult(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        boolean deleted) {
}
