package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

/**
 * Result of coupon resolution.
 *
 * @param appliedCoupons coupons that will be applied
 * @param rejectedCoupons coupons that were rejected
 */
@Builder
public record CouponResolutionResult(
    List<CouponDetail> appliedCoupons,
    List<CouponRejection> rejectedCoupons
) {}
