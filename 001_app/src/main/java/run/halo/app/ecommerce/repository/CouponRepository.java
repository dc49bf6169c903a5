/*
 * Reactive R2DBC access to coupon rows. It adds two hand-written selects, one filtered by the
 * database clock and one by distribution timestamps, and a conditional counter increment on top of
 * the inherited CRUD methods.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Coupon;

@Repository
public interface CouponRepository extends R2dbcRepository<Coupon, Long> {

    /**
     * A null starts_at or ends_at leaves that side of the window open. A coupon whose ends_at
     * equals NOW() is already excluded, while one starting exactly at NOW() is included.
     */
    @Query("SELECT * FROM coupons WHERE is_enabled = true "
        + "AND (ends_at IS NULL OR ends_at > NOW()) "
        + "AND (starts_at IS NULL OR starts_at <= NOW())")
    Flux<Coupon> findActiveCoupons();

    /**
     * A coupon is matched once distribution_started_at is set and until distribution_completed_at
     * is set.
     */
    @Query("SELECT * FROM coupons WHERE distribution_started_at IS NOT NULL "
        + "AND distribution_completed_at IS NULL")
    Flux<Coupon> findActiveDistributions();

    /**
     * Atomic increment with total limit check.
     * Returns 1 if successful, 0 if limit exceeded.
     */
    @Modifying
    @Query("UPDATE coupons SET issued_count = issued_count + 1 "
        + "WHERE id = :couponId AND (total_count IS NULL OR issued_count < total_count)")
    Mono<Integer> incrementIssuedCount(Long couponId);
}
