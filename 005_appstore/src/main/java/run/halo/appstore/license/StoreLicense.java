/*
 * A license that the bound Store account holds for one app. StoreLicenseSelectionPolicy treats a
 * null expiry as never expiring and ranks a null method last.
 */
package run.halo.appstore.license;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.springframework.lang.Nullable;

/**
 * The uses field counts existing usages; only licenses with zero uses can be chosen automatically.
 */
public record StoreLicense(@Schema(requiredMode = REQUIRED) String name,
                           @Schema(requiredMode = REQUIRED) String appName,
                           @Nullable @Schema(nullable = true) StoreLicenseMethod method,
                           @Schema(requiredMode = REQUIRED) boolean trial,
                           @Nullable @Schema(nullable = true) String description,
                           @Nullable @Schema(nullable = true) Instant expiresAt,
                           @Schema(requiredMode = REQUIRED) int uses) {
}
