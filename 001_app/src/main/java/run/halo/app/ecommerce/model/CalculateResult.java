package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

/**
 * The result of pricing a checkout.
 */
public class CalculateResult {

    /**
     * The prices of one item: what a discount or coupon is computed from.
     */
    @Builder
    public record ItemPriceDetail(
        Long productId,
        BigDecimal originalPrice,
        BigDecimal salePrice,
        BigDecimal saleSubtotal) {
    }
}
