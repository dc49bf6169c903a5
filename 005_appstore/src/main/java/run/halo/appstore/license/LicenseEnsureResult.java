package run.halo.appstore.license;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

/**
 * Safe response item for an automatic Store-managed license decision.
 *
 * <p>Codes and failure text are deliberately absent from this public shape. Store upstream
 * references are also excluded.</p>
 */
public record LicenseEnsureResult(@Schema(requiredMode = REQUIRED) LicenseEnsureOutcome outcome,
                                  @Schema(requiredMode = REQUIRED) LicenseEnsureReason reason,
                                  @Nullable @Schema(nullable = true) String activationName,
                                  @Nullable @Schema(nullable = true) Activation.Source source) {
}
