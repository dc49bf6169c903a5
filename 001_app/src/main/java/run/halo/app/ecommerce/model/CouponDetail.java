/*
 * Immutable coupon line holding a customer coupon ID, its name and the discount amount it gives.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import lombok.Builder;

@Builder
public record CouponDetail(
    Long customerCouponId, 
    String couponName, 
    BigDecimal discountAmount) {
}
