/*
 * Why a coupon was refused: a required reason code and message, with the coupon ID and name
 * optional.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

@Builder
public record CouponRejection(
    @Nullable Long customerCouponId, 
    @Nullable String couponName, 
    String reasonCode, 
    String reasonMessage) {
}
