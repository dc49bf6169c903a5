/*
 * Reactive R2DBC access to discount rows. It offers lookup by code, listing and counting of
 * enabled discounts per application, and a guarded usage counter. The increment only succeeds
 * below total_usage_limit, and the decrement applies without a floor.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Discount;
import run.halo.app.ecommerce.entity.DiscountApplication;

@Repository
public interface DiscountRepository extends R2dbcRepository<Discount, Long> {

    /**
     * Returns an empty Mono when no discount has this code.
     */
    Mono<Discount> findByCode(String code);

    /**
     * Derived query: it checks only application and is_enabled, so expired or not-yet-started
     * discounts are still listed.
     */
    Flux<Discount> findByApplicationAndIsEnabledTrue(DiscountApplication application);

    /**
     * Unlike the derived list query, this count drops discounts whose ends_at has passed.
     * starts_at is not checked, so discounts that have not started yet still count.
     */
    @Query("SELECT COUNT(*) FROM discounts WHERE application = :application AND is_enabled = true "
        + "AND (ends_at IS NULL OR ends_at > NOW())")
    Mono<Long> countActiveByApplication(DiscountApplication application);

    /**
     * Atomic increment with total limit check.
     * Returns 1 if successful, 0 if limit exceeded.
     */
    @Modifying
    @Query("UPDATE discounts SET usage_count = usage_count + 1 "
        + "WHERE id = :discountId AND (total_usage_limit IS NULL OR usage_count < total_usage_limit)")
    Mono<Integer> incrementUsageCount(Long discountId);

    /**
     * Atomic decrement.
     */
    @Modifying
    @Query("UPDATE discounts SET usage_count = usage_count - 1 WHERE id = :discountId")
    Mono<Integer> decrementUsageCount(Long discountId);
}
