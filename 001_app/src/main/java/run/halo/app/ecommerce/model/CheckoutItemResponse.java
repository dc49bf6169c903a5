package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

/**
 * An item of a checkout with its variant and product.
 */
@Builder
public record CheckoutItemResponse(
    ProductVariantResponse productVariant,
    ProductResponse product,
    Integer quantity,
    Long selectedShippingRateId,
    BigDecimal price
) {
}
