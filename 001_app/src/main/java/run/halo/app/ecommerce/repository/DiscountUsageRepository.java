/*
 * Reactive R2DBC access to discount usage records, with per-discount and per-customer counts and
 * lookups by order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.DiscountUsage;

@Repository
public interface DiscountUsageRepository extends R2dbcRepository<DiscountUsage, Long> {

    Mono<Long> countByDiscountIdAndCustomerId(Long discountId, Long customerId);

    Mono<Long> countByDiscountId(Long discountId);

    Flux<DiscountUsage> findByOrderId(Long orderId);

    /**
     * The single-result Mono assumes at most one usage row per order and customer pair.
     */
    Mono<DiscountUsage> findByOrderIdAndCustomerId(Long orderId, Long customerId);
}
