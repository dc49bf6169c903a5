/*
 * One recorded use of a Store license by a device. The name identifies the usage for deletion,
 * licenseName links it to a StoreLicense, and the device details and last-use time may be null.
 */
package run.halo.appstore.license;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

import org.springframework.lang.Nullable;

public record StoreLicenseUsage(@Schema(requiredMode = REQUIRED) String name,
                                @Schema(requiredMode = REQUIRED) String licenseName,
                                @Nullable @Schema(nullable = true) String ipAddress,
                                @Nullable @Schema(nullable = true) String deviceId,
                                @Nullable @Schema(nullable = true) String hostname,
                                @Nullable @Schema(nullable = true) Instant lastUsedAt) {
}
