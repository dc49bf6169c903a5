package run.halo.app.ecommerce.model;

import lombok.Builder;

import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * A payment method an order can be paid with.
 */
@Builder
public record PaymentMethodPublicResponse(
    Long id,
    PaymentProvider provider,
    String displayName,
    String iconUrl
) {
}
