/*
 * Checks coupons at two points: when a customer claims one and when held coupons are applied at
 * checkout. Claim and combination checks fail with a BadRequestException that carries a message
 * key and fallback text. The checkout-side helpers come in two forms: one raises that error, the
 * other returns an optional CouponRejection with a reason code, so a caller can drop a bad coupon
 * and keep the rest. Only the per-customer claim limit reads the repository; every other check
 * works on the fields of the objects passed in.
 */
package run.halo.app.ecommerce.service;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Coupon;
import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.entity.CustomerCouponStatus;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CouponRejection;
import run.halo.app.ecommerce.repository.CustomerCouponRepository;

/**
 * Shared coupon validation utilities.
 */
@Component
@RequiredArgsConstructor
public class CouponValidator {

    private final CustomerCouponRepository customerCouponRepository;

    /**
     * Validate whether a coupon can be claimed by a customer.
     * Checks: enabled, within claim period, inventory available, per-customer limit not reached.
     */
    public Mono<Void> validateForClaim(Coupon coupon, Long customerId) {
        // A null enabled flag counts as disabled. Checks run in a fixed order and the first
        // failure is returned, so a disabled coupon reports notEnabled even if it is also sold
        // out.
        if (!Boolean.TRUE.equals(coupon.getIsEnabled())) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.coupon.notEnabled", null,
                "Coupon is not enabled."));
        }

        // One timestamp serves both window checks. A now equal to startsAt or endsAt passes,
        // because isBefore and isAfter are strict.
        Instant now = Instant.now();
        if (coupon.getStartsAt() != null && now.isBefore(coupon.getStartsAt())) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.coupon.notYetValid", null,
                "Coupon claim period has not started."));
        }
        if (coupon.getEndsAt() != null && now.isAfter(coupon.getEndsAt())) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.coupon.expired", null,
                "Coupon claim period has ended."));
        }

        // A null total means no inventory cap; with total 100 and issued 100, the claim is
        // refused.
        if (coupon.getTotalCount() != null
            && coupon.getIssuedCount() >= coupon.getTotalCount()) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.coupon.allIssued", null,
                "All coupons have been issued."));
        }

        // With limit 2, a count of 1 passes the filter, while a count of 2 empties it and
        // switchIfEmpty turns that into the limit error. A null limit skips the query.
        if (coupon.getPerCustomerLimit() != null) {
            return customerCouponRepository
                .countByCouponIdAndCustomerId(coupon.getId(), customerId)
                .filter(count -> count < coupon.getPerCustomerLimit())
                .switchIfEmpty(Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.coupon.customerLimitReached", null,
                    "You have reached the limit for this coupon.")))
                .then();
        }

        return Mono.empty();
    }

    /**
     * Validate whether a customer-held coupon can be used at checkout.
     * Fail-fast mode: returns an error for invalid status or expiry.
     */
    public Mono<Void> validateForCheckout(CustomerCoupon customerCoupon,
        BigDecimal saleSubtotal) {
        // Any status other than AVAILABLE fails, and the status is included in the fallback text.
        if (customerCoupon.getStatus() != CustomerCouponStatus.AVAILABLE) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.coupon.notAvailable", null,
                "Coupon is not available (status: " + customerCoupon.getStatus() + ")."));
        }

        // A null expiry never expires, and an expiry exactly equal to now still passes.
        if (customerCoupon.getExpiresAt() != null
            && Instant.now().isAfter(customerCoupon.getExpiresAt())) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.coupon.couponExpired", null,
                "Coupon has expired."));
        }

        return Mono.empty();
    }

    /**
     * Non-fatal variant: return a {@link CouponRejection} instead of an error
     * when a coupon fails validation.
     *
     * @return {@code Optional.empty()} if valid, or a rejection with a descriptive reason
     */
    public Optional<CouponRejection> validateForCheckoutNonFatal(
        CustomerCoupon customerCoupon, Long customerCouponId, String couponName) {

        // Applies the same two rules as validateForCheckout in the same order, but reports them as
        // reason codes so the caller can go on.
        if (customerCoupon.getStatus() != CustomerCouponStatus.AVAILABLE) {
            return Optional.of(CouponRejection.builder()
                .customerCouponId(customerCouponId)
                .couponName(couponName)
                .reasonCode("notAvailable")
                .reasonMessage("Coupon is already used.")
                .build());
        }

        if (customerCoupon.getExpiresAt() != null
            && Instant.now().isAfter(customerCoupon.getExpiresAt())) {
            return Optional.of(CouponRejection.builder()
                .customerCouponId(customerCouponId)
                .couponName(couponName)
                .reasonCode("couponExpired")
                .reasonMessage("Coupon has expired.")
                .build());
        }

        return Optional.empty();
    }

    /**
     * Check whether a coupon's minimum order amount is met.
     * Returns a rejection if not met; empty if satisfied.
     */
    public Optional<CouponRejection> checkMinOrderAmount(
        Coupon coupon, Long customerCouponId, BigDecimal saleSubtotal) {

        // compareTo ignores scale, so a subtotal of 100 meets a minimum of 100.00, while 99.99
        // against 100.00 is rejected. A null minimum always passes.
        if (coupon.getMinOrderAmount() != null
            && saleSubtotal.compareTo(coupon.getMinOrderAmount()) < 0) {
            return Optional.of(CouponRejection.builder()
                .customerCouponId(customerCouponId)
                .couponName(coupon.getName())
                .reasonCode("minOrderAmountNotMet")
                .reasonMessage("Minimum order amount of " + coupon.getMinOrderAmount()
                    + " not met for coupon \"" + coupon.getName() + "\".")
                .build());
        }

        return Optional.empty();
    }

    /**
     * Check whether a coupon can be combined with the existing order discount.
     * Returns a rejection if not combinable; empty if compatible.
     */
    public Optional<CouponRejection> checkCombineWithOrderDiscount(
        Coupon coupon, Long customerCouponId, boolean hasOrderDiscount) {

        // Only an explicit TRUE allows combining. A null flag counts as not combinable, but it
        // matters only when an order discount is present.
        if (hasOrderDiscount
            && !Boolean.TRUE.equals(coupon.getCombineWithOrderDiscount())) {
            return Optional.of(CouponRejection.builder()
                .customerCouponId(customerCouponId)
                .couponName(coupon.getName())
                .reasonCode("incompatibleWithDiscount")
                .reasonMessage("Coupon \"" + coupon.getName()
                    + "\" cannot be combined with the current discount.")
                .build());
        }

        return Optional.empty();
    }

    /**
     * Validate combination rules across multiple coupons (fail-fast variant).
     * - combine_with_order_discount: if an order discount exists, coupon must allow it.
     * - combine_with_coupons: if N > 1 coupons are stacked, each must allow stacking.
     */
    public Mono<Void> validateCombinations(List<Coupon> coupons,
        boolean hasOrderDiscount,
        int couponCount) {
        // The loop stops at the first offending coupon, checking the order-discount rule before
        // the stacking rule for each one.
        for (var coupon : coupons) {
            if (hasOrderDiscount
                && !Boolean.TRUE.equals(coupon.getCombineWithOrderDiscount())) {
                // The coupon name is passed as the message argument for the localized detail.
                return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.coupon.incompatibleWithDiscount",
                    new Object[]{coupon.getName()},
                    "Coupon \"" + coupon.getName()
                        + "\" cannot be combined with the current discount."));
            }
            // Stacking uses the couponCount argument, not the list size: with couponCount 1, the
            // combine-with-coupons flag is never consulted.
            if (couponCount > 1
                && !Boolean.TRUE.equals(coupon.getCombineWithCoupons())) {
                return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.coupon.incompatibleWithOtherCoupons",
                    new Object[]{coupon.getName()},
                    "Coupon \"" + coupon.getName()
                        + "\" cannot be combined with other coupons."));
            }
        }
        // An empty list, or one where every coupon passes, completes without error.
        return Mono.empty();
    }
}
