/*
 * API shape describing an activation found for an installed app; source, state, expiry and failure
 * reason are null when unknown.
 */
package run.halo.appstore.license;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.springframework.lang.Nullable;

/**
 * deleting is a primitive boolean, so it is never null.
 */
public record InstalledActivationSummary(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String name,
        @Nullable
        @Schema(nullable = true)
        Activation.Source source,
        @Nullable
        @Schema(nullable = true)
        Activation.State state,
        @Nullable
        @Schema(nullable = true)
        Instant expiresAt,
        @Nullable
        @Schema(nullable = true)
        String failureReason,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        boolean deleting) {

}
