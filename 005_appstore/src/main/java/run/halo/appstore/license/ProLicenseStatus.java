/*
 * Console view of the local Pro license. The available flag is always set, while the activation
 * name, the state as plain text and the expiry may each be null.
 */
package run.halo.appstore.license;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.springframework.lang.Nullable;

public record ProLicenseStatus(@Schema(requiredMode = REQUIRED) boolean available,
                               @Nullable @Schema(nullable = true) String activationName,
                               @Nullable @Schema(nullable = true) String state,
                               @Nullable @Schema(nullable = true) Instant expiresAt) {
}
