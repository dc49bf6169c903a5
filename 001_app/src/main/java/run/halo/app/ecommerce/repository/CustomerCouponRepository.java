/*
 * Reactive R2DBC access to coupons held by customers, with a status-filtered listing and two
 * counts.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.entity.CustomerCouponStatus;

@Repository
public interface CustomerCouponRepository extends R2dbcRepository<CustomerCoupon, Long> {

    Flux<CustomerCoupon> findByCustomerIdAndStatus(Long customerId, CustomerCouponStatus status);

    Mono<Long> countByCouponId(Long couponId);

    /**
     * Counts every row for this coupon and customer pair whatever its status, unlike the
     * status-filtered listing.
     */
    Mono<Long> countByCouponIdAndCustomerId(Long couponId, Long customerId);
}
