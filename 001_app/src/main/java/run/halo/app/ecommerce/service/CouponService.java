package run.halo.app.ecommerce.service;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerCouponStatus;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CouponDetail;
import run.halo.app.ecommerce.model.CouponQuery;
import run.halo.app.ecommerce.model.CouponRequest;
import run.halo.app.ecommerce.model.CouponResolutionResult;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.model.CustomerCouponResponse;

/**
 * Coupon Service interface.
 */
public interface CouponService {

    Mono<CouponResponse> create(CouponRequest request);

    Mono<CouponResponse> update(Long couponID, CouponRequest request);

    Mono<Void> delete(Long couponID);

    Mono<CouponResponse> getById(Long couponID);

    Mono<Page<CouponResponse>> page(Pageable pageable);

    Mono<Page<CouponResponse>> page(Pageable pageable, CouponQuery couponQuery);

    Mono<Long> claim(Long couponId, Long customerId);

    Mono<Void> autoDistribute(Long couponId, boolean manuallyStart,
        List<Long> targetIds);

    /**
     * Manually distribute a coupon to a customer.
     *
     * @param couponId The coupon ID to distribute
     * @param customerId The customer ID to receive the coupon
     * @return Mono of the created CustomerCoupon ID
     */
    Mono<Long> manualDistribute(Long couponId, Long customerId);

    /**
     * Resolve coupons and return both valid coupons and rejected ones.
     */
    Mono<CouponResolutionResult> resolveCoupons(List<Long> couponIds,
        BigDecimal saleSubtotal,
        List<CalculateResult.ItemPriceDetail> itemDetails,
        boolean hasProductDiscount);

    /**
     * Record coupon usage for an order.
     */
    Mono<Void> recordUsage(List<CouponDetail> couponDetails, Long orderId,
        boolean businessHoursDelivery);

    /**
     * Restore coupon usage for an order.
     */
    Mono<Void> restoreUsage(Long orderId);

    Mono<Page<CouponResponse>> listClaimableCoupons(Long customerId, Pageable pageable);

    Mono<Page<CustomerCouponResponse>> listCustomerCoupons(Long customerId,
        CustomerCouponStatus status,
        Pageable pageable);
}
