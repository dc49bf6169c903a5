/*
 * Reactive R2DBC access to coupon usage rows, with a derived lookup of all usages tied to one
 * order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.CouponUsage;

@Repository
public interface CouponUsageRepository extends R2dbcRepository<CouponUsage, Long> {

    Flux<CouponUsage> findByOrderId(Long orderId);
}
