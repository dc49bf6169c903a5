package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The result of pricing a checkout. Amounts have two decimals, so that two results of the same
 * prices are equal, also after a trip through JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CalculateResult {

    private List<ItemPriceDetail> itemDetails;

    /**
     * What the items cost at their sale prices.
     */
    private BigDecimal subtotalAmount;

    private BigDecimal shippingAmount;

    /**
     * The subtotal and shipping, before discounts.
     */
    private BigDecimal totalAmount;

    private @Nullable Long discountId;

    private @Nullable String discountCode;

    private @Nullable String discountName;

    /**
     * What the order discount (by code or automatic) takes off.
     */
    private BigDecimal orderDiscountAmount;

    private List<CouponDetail> appliedCoupons;

    private List<CouponRejection> rejectedCoupons;

    private BigDecimal couponDiscountAmount;

    /**
     * The order discount and the coupons together, at most the total.
     */
    private BigDecimal discountAmount;

    private BigDecimal payableAmount;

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
