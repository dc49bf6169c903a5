/*
 * Issues coupons to customers in resumable batches on a 30-second fixed-delay schedule. Each pass
 * loads the coupons with active distributions and moves each one forward by at most one batch of
 * 100 recipients. The recipients come either from every customer created up to the distribution
 * start or from the coupon's own target id list. The coupon's processed count is the cursor shared
 * between passes: each batch issues per-customer coupons and then saves the new count. Once the
 * recipients run out, a completion timestamp is stamped on the coupon.
 */
package run.halo.app.ecommerce.schedule;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Coupon;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.entity.CustomerCouponStatus;
import run.halo.app.ecommerce.repository.CouponRepository;
import run.halo.app.ecommerce.repository.CustomerCouponRepository;

/**
 * Scheduler for distributing coupons in batches.
 * Runs every 30 seconds.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CouponDistributionScheduler {

    /**
     * Upper bound on recipients handled per coupon per pass. It is both the page size for the
     * all-customers query and the slice length for target ids, and a batch shorter than it is read
     * as the last one.
     */
    private static final int BATCH_SIZE = 100;

    private final CouponRepository couponRepository;
    private final CustomerCouponRepository customerCouponRepository;
    private final R2dbcEntityOperations entityOperations;
    /**
     * Wraps each single-customer issuance so the limit check, the inventory increment and the
     * record insert commit or roll back together.
     */
    private final TransactionalOperator transactionalOperator;

    /**
     * Distribute coupons in batches every 30 seconds.
     */
    @Scheduled(fixedDelay = 30000)
    public Mono<Void> distributeCoupons() {
        // Deferred so the repository query is built anew for each subscription rather than once
        // when the method is called.
        return Mono.defer(() -> {
            log.debug("Distributing coupons...");

            // Coupons are processed concurrently through flatMap. The onErrorResume below turns
            // one coupon's failure into an empty result, so the other coupons still finish and the
            // pass completes normally.
            return couponRepository.findActiveDistributions()
                .flatMap(coupon -> processCoupon(coupon)
                    .onErrorResume(error -> {
                        log.error("Failed to distribute coupon {}: {}",
                            coupon.getId(), error.getMessage());
                        return Mono.empty();
                    }))
                .then();
        });
    }

    /**
     * Process a single coupon for distribution.
     */
    private Mono<Void> processCoupon(Coupon coupon) {
        log.debug("Processing coupon distribution: {}", coupon.getId());

        // Get distribution state
        int offset = coupon.getDistributionProcessedCount() != null
            ? coupon.getDistributionProcessedCount().intValue() : 0;

        // Only an explicit TRUE selects all customers; a null or false flag falls through to the
        // target id list. The offset is the saved processed count, or 0 when none has been stored.
        if (Boolean.TRUE.equals(coupon.getDistributeToAll())) {
            // Distribute to all customers created before distribution start
            return processAllCustomersBatch(coupon, offset);
        } else {
            // Distribute to selected customers
            return processTargetIdsBatch(coupon, offset);
        }
    }

    /**
     * Process distribution to all customers in batches.
     * Only customers created before distribution start time are eligible.
     */
    private Mono<Void> processAllCustomersBatch(Coupon coupon, int offset) {
        // Get customers created before distribution started
        Instant cutoff = coupon.getDistributionStartedAt();

        // Fetch batch of eligible customers
        Pageable pageable = PageRequest.of(offset / BATCH_SIZE, BATCH_SIZE, Sort.by("id"));
        // The page index is offset divided by 100, so offset 200 reads page 2, the customers at
        // positions 200 to 299 by id. This lines up because the count grows only by full batches
        // until a short batch ends the run. Customers created after the distribution start are
        // excluded.
        Query query = Query.query(
            Criteria.where("created_at").lessThanOrEquals(cutoff)
        ).with(pageable);

        return entityOperations.select(Customer.class)
            .matching(query)
            .all()
            .map(Customer::getId)
            .collectList()
            .flatMap(batch -> {
                // An empty page means every eligible customer has been handled. For example,
                // exactly 200 eligible customers finish with two full passes and an empty third
                // one.
                if (batch.isEmpty()) {
                    return markDistributionCompleted(coupon);
                }
                
                // The count is saved only after the whole batch has run, and customers whose
                // issuance failed are counted too. If the pass stops before this save, the same
                // batch is read again on the next pass.
                return processCustomerBatch(coupon, batch)
                    .then(Mono.defer(() -> {
                        int newCount = offset + batch.size();
                        return updateProcessedCount(coupon.getId(), newCount)
                            .flatMap(updated -> {
                                // A short batch ends the run: with 250 eligible customers, the
                                // third pass reads 50, saves 250 and marks the coupon complete. If
                                // the coupon row is not found, updateProcessedCount is empty and
                                // this step is skipped.
                                if (batch.size() < BATCH_SIZE) {
                                    return markDistributionCompleted(updated);
                                }
                                return Mono.empty();
                            });
                    }));
            });
    }

    /**
     * Process distribution to selected target IDs in batches.
     */
    private Mono<Void> processTargetIdsBatch(Coupon coupon, int offset) {
        List<Long> targetIds = coupon.getDistributionTargetIds();
        
        // No targets means nothing to issue, so the coupon is marked complete at once.
        if (targetIds == null || targetIds.isEmpty()) {
            return markDistributionCompleted(coupon);
        }

        // A cursor already at the list end completes the coupon here, so subList is never called
        // with a start past the list size.
        if (offset >= targetIds.size()) {
            return markDistributionCompleted(coupon);
        }

        // For 230 targets and offset 200, end is 230 and the slice holds positions 200 to 229.
        // newCount then equals the list size, which triggers completion.
        int end = Math.min(offset + BATCH_SIZE, targetIds.size());
        List<Long> batch = targetIds.subList(offset, end);

        return processCustomerBatch(coupon, batch)
            .then(Mono.defer(() -> {
                int newCount = end;
                return updateProcessedCount(coupon.getId(), newCount)
                    .flatMap(updated -> {
                        if (newCount >= targetIds.size()) {
                            return markDistributionCompleted(updated);
                        }
                        return Mono.empty();
                    });
            }));
    }

    /**
     * Process a batch of customers for coupon distribution.
     * Each customer's coupon issuance is done in a separate transaction; one customer's failure
     * is logged and does not stop the batch, so the processed count still moves past it.
     */
    private Mono<Void> processCustomerBatch(Coupon coupon, List<Long> customerIds) {
        // Customers in a batch are issued concurrently via flatMap, so they do not finish in a
        // fixed order.
        return Flux.fromIterable(customerIds)
            .flatMap(customerId -> distributeToCustomer(coupon, customerId)
                .onErrorResume(error -> {
                    log.error("Failed to distribute coupon {} to customer {}: {}",
                        coupon.getId(), customerId, error.getMessage());
                    return Mono.empty();
                }))
            .then();
    }

    /**
     * Distribute coupon to a single customer with double-check pattern.
     */
    private Mono<Void> distributeToCustomer(Coupon coupon, Long customerId) {
        // Deferred so each subscription runs the checks afresh. The transactional wrapper at the
        // end covers the count query, the inventory increment and the insert as one unit.
        return Mono.defer(() -> {
                // Check per-customer limit
                return Mono.justOrEmpty(coupon.getPerCustomerLimit())
                    .flatMap(limit -> customerCouponRepository.countByCouponIdAndCustomerId(coupon.getId(), customerId)
                        .filter(count -> count >= limit))
                    .hasElement()
                    .defaultIfEmpty(false)
                    .flatMap(limitReached -> {
                        // With no per-customer limit, justOrEmpty is empty and the check yields
                        // false. With limit 1 and one existing record, the count 1 passes the
                        // filter and the customer is skipped without an error.
                        if (limitReached) {
                            log.debug("Customer {} reached per-customer limit for coupon {}",
                                customerId, coupon.getId());
                            return Mono.empty();
                        }

                        // Double-check total inventory with atomic increment
                        return couponRepository.incrementIssuedCount(coupon.getId())
                            .filter(rows -> rows > 0)
                            .flatMap(rows -> {
                                // Create customer coupon
                                CustomerCoupon customerCoupon = CustomerCoupon.builder()
                                    .couponId(coupon.getId())
                                    .customerId(customerId)
                                    .issuedAt(Instant.now())
                                    .expiresAt(Instant.now().plus(Duration.ofDays(coupon.getValidDays())))
                                    .status(CustomerCouponStatus.AVAILABLE)
                                    .build();
                                // The insert runs only when the issued-count increment changed a
                                // row; when it changed none, the customer gets nothing and no
                                // error is raised. Expiry counts from now, so validDays 7 expires
                                // seven days after issue.
                                return customerCouponRepository.save(customerCoupon);
                            })
                            .then();
                    });
            })
            .as(transactionalOperator::transactional);
    }

    /**
     * Update the processed count for a coupon.
     */
    private Mono<Coupon> updateProcessedCount(Long couponId, int newCount) {
        // Reloads the coupon so the save uses the stored row rather than the instance from the
        // start of the pass. An unknown id gives an empty result.
        return couponRepository.findById(couponId)
            .flatMap(coupon -> {
                coupon.setDistributionProcessedCount(newCount);
                coupon.setUpdatedAt(Instant.now());
                return couponRepository.save(coupon);
            });
    }

    /**
     * Mark distribution as completed.
     */
    private Mono<Void> markDistributionCompleted(Coupon coupon) {
        log.info("Coupon distribution completed for coupon: {}", coupon.getId());
        // Changes the given instance in place and saves it, so callers pass either the coupon
        // loaded at the start or the freshly saved one from updateProcessedCount.
        coupon.setDistributionCompletedAt(Instant.now());
        coupon.setUpdatedAt(Instant.now());
        return couponRepository.save(coupon).then();
    }
}
