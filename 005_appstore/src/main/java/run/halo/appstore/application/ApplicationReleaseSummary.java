/*
 * Immutable description of one application release: its identity, version, optional requires
 * string, pre-release flag and optional publish time, with OpenAPI annotations marking each
 * component as required or nullable.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.springframework.lang.Nullable;

public record ApplicationReleaseSummary(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String displayName,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String version,
    @Nullable @Schema(nullable = true) String requires,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean preRelease,
    @Nullable @Schema(nullable = true) Instant publishTimestamp) {
}
