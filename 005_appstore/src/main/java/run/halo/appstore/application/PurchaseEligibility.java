/*
 * Result of checking whether an application can be purchased, combining eligibility,
 * account-binding and ownership flags with a reason code and an optional purchase URL for the
 * OpenAPI response schema.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record PurchaseEligibility(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean eligible,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean accountBound,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean alreadyPurchased,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean availableForPurchase,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    PurchaseEligibilityReason reason,
    @Nullable @Schema(nullable = true) String purchaseUrl) {
}
