/*
 * Manages coupon templates and the per-customer coupon instances issued from them, on a reactive
 * R2DBC stack. Admin methods create, update, delete and page templates. claim and manualDistribute
 * issue an instance by bumping the template's issued count with a conditional repository update,
 * then saving the instance, all in one transaction. At checkout, resolveCoupons batch-loads the
 * chosen instances and their templates and sorts them into applied coupons with computed discounts
 * or rejected coupons with reason codes. recordUsage later rechecks them and marks them used
 * against an order, and restoreUsage reverses that.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Coupon;
import run.halo.app.ecommerce.entity.CouponUsage;
import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.entity.CustomerCouponStatus;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CouponDetail;
import run.halo.app.ecommerce.model.CouponQuery;
import run.halo.app.ecommerce.model.CouponRejection;
import run.halo.app.ecommerce.model.CouponRequest;
import run.halo.app.ecommerce.model.CouponResolutionResult;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.model.CustomerCouponResponse;
import run.halo.app.ecommerce.repository.CouponRepository;
import run.halo.app.ecommerce.repository.CouponUsageRepository;
import run.halo.app.ecommerce.repository.CustomerCouponRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.CouponValidator;
import run.halo.app.ecommerce.service.DiscountCalculator;
import run.halo.app.infra.exception.NotFoundException;

@Slf4j
@Service
@RequiredArgsConstructor
class CouponServiceImpl implements CouponService {

    private final CouponRepository couponRepository;
    private final CustomerCouponRepository customerCouponRepository;
    private final CouponUsageRepository couponUsageRepository;
    /**
     * Supplies two kinds of checks: the failing ones used by claim and recordUsage, and the
     * Optional-returning ones that resolveCouponsInternal turns into rejections.
     */
    private final CouponValidator couponValidator;
    private final DiscountCalculator discountCalculator;
    private final ProductRepository productRepository;
    /**
     * Used for dynamic Criteria queries and paged selects that the repositories have no finder
     * for.
     */
    private final R2dbcEntityOperations entityOperations;
    /**
     * Wraps the issue and usage pipelines so the counter bump and the saved rows commit or roll
     * back together.
     */
    private final TransactionalOperator transactionalOperator;

    /**
     * Wrapped in defer so the mapping and timestamps happen per subscription rather than when
     * create is called, and a failure inside toEntity surfaces as an error signal instead of a
     * thrown exception. Both counters start at zero, so issuance and distribution progress count
     * from a clean state.
     */
    @Override
    public Mono<CouponResponse> create(CouponRequest request) {
        return Mono.defer(() -> {
            Coupon coupon = toEntity(request);
            coupon.setCreatedAt(Instant.now());
            coupon.setUpdatedAt(Instant.now());
            coupon.setIssuedCount(0);
            coupon.setDistributionProcessedCount(0);
            return couponRepository.save(coupon);
        }).map(this::toResponse);
    }

    /**
     * Loads the template, overlays the request using updateEntity's mixed null rules, and saves
     * it. A missing id fails with NotFoundException before anything is written.
     */
    @Override
    public Mono<CouponResponse> update(Long id, CouponRequest request) {
        return couponRepository.findById(id)
            .switchIfEmpty(Mono.error(new NotFoundException("Coupon not found with id: " + id)))
            .flatMap(existing -> {
                updateEntity(existing, request);
                // Only updatedAt is bumped here. createdAt and the issued and distribution
                // counters stay as loaded.
                existing.setUpdatedAt(Instant.now());
                return couponRepository.save(existing);
            })
            .map(this::toResponse);
    }

    /**
     * Deletion is refused once any customer instance exists for the coupon. With a count of zero,
     * the row is deleted by id.
     */
    @Override
    public Mono<Void> delete(Long id) {
        return customerCouponRepository.countByCouponId(id)
            .flatMap(issuedCount -> {
                if (issuedCount > 0) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.coupon.cannotDeleteIssued",
                        null, "Cannot delete a coupon that has issued instances."));
                }
                return couponRepository.deleteById(id);
            });
    }

    /**
     * Unlike update, an unknown id yields an empty Mono rather than NotFoundException, so the
     * caller decides how to report absence.
     */
    @Override
    public Mono<CouponResponse> getById(Long id) {
        return couponRepository.findById(id)
            .map(this::toResponse);
    }

    /**
     * Runs two queries: the page slice, with offset, size and sort taken from pageable, and an
     * unpaged count over the same query. ReactivePageableExecutionUtils subscribes to the count
     * only when the slice cannot fix the total by itself. For example, a first page of size 20
     * that returns 7 rows gets a total of 7 with no count query.
     */
    @Override
    public Mono<Page<CouponResponse>> page(Pageable pageable) {
        // The bare query is kept apart from query.with(pageable) so the count below ignores limit
        // and offset.
        Query query = Query.empty();
        return entityOperations.select(Coupon.class)
            .matching(query.with(pageable))
            .all()
            .map(this::toResponse)
            .collectList()
            .flatMap(coupons -> {
                var countQuery = entityOperations.select(Coupon.class)
                    .matching(query)
                    .count();
                return ReactivePageableExecutionUtils.getPage(coupons, pageable, countQuery);
            });
    }

    /**
     * Uses the same two-query paging as the other overload, plus an optional filter. A null query,
     * a blank keyword and a null isEnabled each add no condition, so the result can match every
     * coupon.
     */
    @Override
    public Mono<Page<CouponResponse>> page(Pageable pageable, CouponQuery query) {
        // Build dynamic criteria
        Criteria criteria = Criteria.empty();
        if (query != null) {
            if (query.keyword() != null && !query.keyword().isBlank()) {
                // Wraps the keyword for a substring match on name: the keyword sale becomes
                // %sale%.
                criteria = criteria.and(Criteria.where("name").like("%" + query.keyword() + "%"));
            }
            if (query.isEnabled() != null) {
                // isEnabled is tri-state. Null applies no filter, and true or false restricts to
                // that value.
                criteria = criteria.and(Criteria.where("isEnabled").is(query.isEnabled()));
            }
        }

        // q holds only the criteria, so the count query below reuses it without the page limits.
        Query q = Query.query(criteria);

        return entityOperations.select(Coupon.class)
            .matching(q.with(pageable))
            .all()
            .map(this::toResponse)
            .collectList()
            .flatMap(coupons -> {
                var countQuery = entityOperations.select(Coupon.class)
                    .matching(q)
                    .count();
                return ReactivePageableExecutionUtils.getPage(coupons, pageable, countQuery);
            });
    }

    /**
     * Validates the claim, bumps the issued count, then saves an AVAILABLE instance and emits its
     * generated id. The whole chain runs in one transaction, so a failed save also rolls back the
     * counter bump.
     */
    @Override
    public Mono<Long> claim(Long couponId, Long customerId) {
        // validateForClaim runs before the increment, so a rejected claim never consumes issuance
        // stock.
        return couponRepository.findById(couponId)
            .switchIfEmpty(Mono.error(new NotFoundException("Coupon not found with id: " + couponId)))
            .flatMap(coupon -> couponValidator.validateForClaim(coupon, customerId)
                .then(Mono.defer(() -> {
                    // Atomically increment the issued count; no updated rows means the limit was reached
                    return couponRepository.incrementIssuedCount(couponId)
                        .filter(rows -> rows > 0)
                        .switchIfEmpty(Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.coupon.allIssued",
                            null, "Coupon issuance limit reached.")));
                }))
                .then(Mono.defer(() -> {
                    // Expiry is now plus validDays, so an instance issued with validDays 30
                    // expires 30 days later to the instant. The template's startsAt and endsAt are
                    // not consulted here.
                    CustomerCoupon customerCoupon = CustomerCoupon.builder()
                        .couponId(couponId)
                        .customerId(customerId)
                        .issuedAt(Instant.now())
                        .expiresAt(Instant.now().plus(
                            java.time.Duration.ofDays(coupon.getValidDays())))
                        .status(CustomerCouponStatus.AVAILABLE)
                        .build();
                    // claim emits the generated id of this saved instance.
                    return customerCouponRepository.save(customerCoupon);
                }))
            )
            .map(CustomerCoupon::getId)
            .as(transactionalOperator::transactional);
    }

    /**
     * Records a distribution request on the coupon row and saves it. No customer instances are
     * created in this method. A started time paired with a null completed time is the in-progress
     * marker that the guard below reads.
     */
    @Override
    public Mono<Void> autoDistribute(Long couponId, boolean allCustomers, List<Long> customerIds) {
        return couponRepository.findById(couponId)
            .switchIfEmpty(Mono.error(new NotFoundException("Coupon not found with id: " + couponId)))
            .flatMap(coupon -> {
                // Guard against starting a new distribution while one is already in progress
                if (coupon.getDistributionStartedAt() != null
                    && coupon.getDistributionCompletedAt() == null) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.coupon.distributionInProgress",
                        null, "Distribution is already in progress."));
                }

                // For a send-to-all run the target list is cleared, so target ids are stored only
                // when allCustomers is false. In that case customerIds is stored as given.
                coupon.setDistributeToAll(allCustomers);
                coupon.setDistributionTargetIds(allCustomers ? null : customerIds);
                // Resetting the processed count and clearing completedAt together mark a fresh
                // run. Another distribution is accepted only after distributionCompletedAt has
                // been set on this row.
                coupon.setDistributionProcessedCount(0);
                coupon.setDistributionStartedAt(Instant.now());
                coupon.setDistributionCompletedAt(null);
                coupon.setUpdatedAt(Instant.now());

                // then() drops the saved entity, so callers see only completion or an error.
                return couponRepository.save(coupon).then();
            });
    }

    /**
     * Issues one instance to a chosen customer without calling validateForClaim and returns the
     * new instance id. The checks, the increment and the save run in one transaction.
     */
    @Override
    public Mono<Long> manualDistribute(Long couponId, Long customerId) {
        return couponRepository.findById(couponId)
            .switchIfEmpty(Mono.error(new NotFoundException("Coupon not found with id: " + couponId)))
            .flatMap(coupon -> {
                // Basic validation (enabled + total limit); the per-customer limit is not checked here
                if (!Boolean.TRUE.equals(coupon.getIsEnabled())) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.coupon.notEnabled",
                        null, "Coupon is not enabled."));
                }
                // This pre-check reads the loaded snapshot and gives an early error. Another
                // issuance can land between the read and the update, so the increment's row count
                // is checked again below. For example, total 100 with issued 100 fails here.
                if (coupon.getTotalCount() != null && coupon.getIssuedCount() >= coupon.getTotalCount()) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.coupon.allIssued",
                        null, "All coupons have been issued."));
                }

                // Built before the increment but saved only after the increment succeeds. Expiry
                // is again validDays from now.
                CustomerCoupon customerCoupon = CustomerCoupon.builder()
                    .couponId(couponId)
                    .customerId(customerId)
                    .issuedAt(Instant.now())
                    .expiresAt(Instant.now().plus(
                        java.time.Duration.ofDays(coupon.getValidDays())))
                    .status(CustomerCouponStatus.AVAILABLE)
                    .build();

                // The save Mono is created while the chain is assembled but is subscribed only
                // after the increment emits a positive row count. Zero rows become the limit
                // error, so no instance is saved.
                return couponRepository.incrementIssuedCount(couponId)
                    .filter(rows -> rows > 0)
                    .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.coupon.allIssued",
                        null, "Coupon issuance limit reached.")))
                    .then(customerCouponRepository.save(customerCoupon));
            })
            .map(CustomerCoupon::getId)
            .as(transactionalOperator::transactional);
    }

    /**
     * Checkout entry point that does not fail on a bad coupon: each requested instance ends up
     * either applied with a discount or rejected with a reason code. Null or empty input returns
     * two empty lists without touching the database.
     */
    @Override
    public Mono<CouponResolutionResult> resolveCoupons(
        List<Long> customerCouponIds,
        BigDecimal saleSubtotal,
        List<CalculateResult.ItemPriceDetail> itemDetails,
        boolean hasOrderDiscount
    ) {
        if (customerCouponIds == null || customerCouponIds.isEmpty()) {
            return Mono.just(CouponResolutionResult.builder()
                .appliedCoupons(List.of())
                .rejectedCoupons(List.of())
                .build());
        }

        // Batch-load all customer coupons and their templates upfront to avoid N+1
        return entityOperations.select(CustomerCoupon.class)
            .matching(Query.query(Criteria.where("id").in(customerCouponIds)))
            .all()
            .collectMap(CustomerCoupon::getId)
            .flatMap(ccMap -> {
                // Collects distinct template ids, so two instances of one template cause a single
                // lookup. Requested ids with no row in ccMap are not looked up and are rejected as
                // notFound later.
                List<Long> couponIds = ccMap.values().stream()
                    .map(CustomerCoupon::getCouponId)
                    .distinct()
                    .toList();
                // Templates with no row simply have no entry in couponMap, and their instances are
                // rejected as templateNotFound.
                return couponRepository.findAllById(couponIds)
                    .collectMap(Coupon::getId)
                    .flatMap(couponMap -> resolveCouponsInternal(
                        customerCouponIds, ccMap, couponMap,
                        saleSubtotal, itemDetails, hasOrderDiscount));
            });
    }

    /**
     * Phase 1 walks the requested ids in request order through in-memory lookups and the
     * validator's non-fatal checks. Phase 2 computes discounts for the survivors. Request order
     * matters because the compatibility pass keeps the earliest non-combinable coupon.
     */
    private Mono<CouponResolutionResult> resolveCouponsInternal(
        List<Long> customerCouponIds,
        Map<Long, CustomerCoupon> ccMap,
        Map<Long, Coupon> couponMap,
        BigDecimal saleSubtotal,
        List<CalculateResult.ItemPriceDetail> itemDetails,
        boolean hasOrderDiscount
    ) {
        // Phase 1: Synchronous validation, collecting rejections instead of failing
        var rejected = new java.util.ArrayList<CouponRejection>();
        // Pairs each surviving instance with its template, in request order.
        var validEntries = new java.util.ArrayList<AbstractMap.SimpleEntry<CustomerCoupon, Coupon>>();
        // Repeated ids are dropped after their first occurrence, so one instance is never applied
        // or rejected twice. For example, [5, 5, 7] is processed as [5, 7].
        var seenIds = new HashSet<Long>();

        for (Long id : customerCouponIds) {
            if (!seenIds.add(id)) {
                continue;
            }
            CustomerCoupon cc = ccMap.get(id);
            // No template is known at this point, so this rejection carries no couponName, unlike
            // the validator's rejections.
            if (cc == null) {
                rejected.add(CouponRejection.builder()
                    .customerCouponId(id)
                    .reasonCode("notFound")
                    .reasonMessage("Coupon not found.")
                    .build());
                continue;
            }

            Coupon coupon = couponMap.get(cc.getCouponId());
            if (coupon == null) {
                rejected.add(CouponRejection.builder()
                    .customerCouponId(id)
                    .reasonCode("templateNotFound")
                    .reasonMessage("Coupon template has been deleted.")
                    .build());
                continue;
            }

            // Validate the customer coupon for checkout
            var checkoutRejection =
                couponValidator.validateForCheckoutNonFatal(cc, id, coupon.getName());
            // The checks run in a fixed order and the first failure wins, so each id gets at most
            // one rejection reason.
            if (checkoutRejection.isPresent()) {
                rejected.add(checkoutRejection.get());
                continue;
            }

            // Check minimum order amount with non-fatal behavior
            var moaRejection = couponValidator.checkMinOrderAmount(coupon, id, saleSubtotal);
            // saleSubtotal is the same order-wide amount for every coupon in this loop.
            if (moaRejection.isPresent()) {
                rejected.add(moaRejection.get());
                continue;
            }

            // Check order discount combination with non-fatal behavior
            var discountRejection =
                couponValidator.checkCombineWithOrderDiscount(coupon, id, hasOrderDiscount);
            if (discountRejection.isPresent()) {
                rejected.add(discountRejection.get());
                continue;
            }

            // Only coupons that pass every check reach the compatibility pass and discount
            // calculation.
            validEntries.add(new AbstractMap.SimpleEntry<>(cc, coupon));
        }

        // Check coupon-to-coupon compatibility among valid entries.
        // The first non-combinable coupon survives; all other coupons are rejected.
        if (validEntries.size() > 1) {
            // Finds the index of the first coupon whose combineWithCoupons is not TRUE, so a null
            // flag counts as non-combinable here.
            int nonCombinableIndex = -1;
            for (int i = 0; i < validEntries.size(); i++) {
                Coupon coupon = validEntries.get(i).getValue();
                if (!Boolean.TRUE.equals(coupon.getCombineWithCoupons())) {
                    nonCombinableIndex = i;
                    break;
                }
            }

            // Example: valid entries [A combinable, B non-combinable, C combinable] leave [B] and
            // reject A and C. When every entry is combinable, the list is unchanged.
            if (nonCombinableIndex >= 0) {
                AbstractMap.SimpleEntry<CustomerCoupon, Coupon> firstNonCombinable =
                    validEntries.get(nonCombinableIndex);
                var remaining = new java.util.ArrayList<AbstractMap.SimpleEntry<CustomerCoupon, Coupon>>();
                remaining.add(firstNonCombinable);

                for (int i = 0; i < validEntries.size(); i++) {
                    if (i == nonCombinableIndex) {
                        continue;
                    }
                    CustomerCoupon cc = validEntries.get(i).getKey();
                    Coupon coupon = validEntries.get(i).getValue();
                    rejected.add(CouponRejection.builder()
                        .customerCouponId(cc.getId())
                        .couponName(coupon.getName())
                        .reasonCode("incompatibleWithOtherCoupons")
                        .reasonMessage(
                            "Coupon \"" + coupon.getName()
                                + "\" cannot be combined with other coupons.")
                        .build());
                }
                // Replacing the list means Phase 2 computes a discount only for the survivor.
                validEntries = remaining;
            }
        }

        // Skips Phase 2 when everything was rejected, so no product lookups run.
        if (validEntries.isEmpty()) {
            return Mono.just(CouponResolutionResult.builder()
                .appliedCoupons(List.of())
                .rejectedCoupons(rejected)
                .build());
        }

        // Phase 2: Async discount calculation with resolved product IDs
        var finalRejected = rejected;
        // flatMap runs the lookups for all coupons concurrently, so appliedCoupons is not
        // guaranteed to follow request order. Each discount is computed separately against the
        // full itemDetails and is not reduced by the other coupons.
        return Flux.fromIterable(validEntries)
            .flatMap(entry -> {
                CustomerCoupon cc = entry.getKey();
                Coupon coupon = entry.getValue();

                // Resolves the qualifying and excluded sets together through zipWith. Both
                // resolvers always emit a set, possibly empty, so the zip always produces a value.
                return resolveQualifyingProductIds(
                        coupon.getQualifyingProductIds(),
                        coupon.getQualifyingCategoryIds())
                    .zipWith(resolveExcludedProductIds(
                        coupon.getExcludedProductIds(),
                        coupon.getExcludedCategoryIds()))
                    .map(tuple -> {
                        Set<Long> qualifyingIds = tuple.getT1();
                        Set<Long> excludedIds = tuple.getT2();

                        // The calculation is delegated entirely. This method only supplies the
                        // template settings and the resolved id sets.
                        BigDecimal amount = discountCalculator.calculate(
                            coupon.getCalculationType(),
                            coupon.getDiscountValue(),
                            coupon.getMaxDiscountAmount(),
                            coupon.getScope(),
                            coupon.getExcludeSaleItems(),
                            itemDetails,
                            excludedIds,
                            qualifyingIds
                        );

                        return CouponDetail.builder()
                            .customerCouponId(cc.getId())
                            .couponName(coupon.getName())
                            .discountAmount(amount)
                            .build();
                    });
            })
            .collectList()
            .map(applied -> CouponResolutionResult.builder()
                .appliedCoupons(applied)
                .rejectedCoupons(finalRejected)
                .build());
    }

    /**
     * Write-time counterpart of resolveCoupons. It rechecks that every applied instance is still
     * AVAILABLE and unexpired, re-runs the combination rules, then writes a usage row and marks
     * each instance USED for the order. All of this runs in one transaction, so a failure part-way
     * leaves no partial usage.
     */
    @Override
    public Mono<Void> recordUsage(List<CouponDetail> appliedCoupons, Long orderId, boolean hasOrderDiscount) {
        if (appliedCoupons == null || appliedCoupons.isEmpty()) {
            return Mono.empty();
        }

        // Repeated ids collapse in the IN query, but each one is still checked for presence below.
        List<Long> customerCouponIds = appliedCoupons.stream()
            .map(CouponDetail::customerCouponId)
            .toList();

        // Only customer coupons that are still available and not expired qualify
        Criteria availableCriteria = Criteria.where("id").in(customerCouponIds)
            .and(Criteria.where("status").is(CustomerCouponStatus.AVAILABLE))
            .and(Criteria.where("expires_at").greaterThan(Instant.now()));

        // An instance that has been used, has expired or has been deleted since checkout is
        // excluded by the query. That makes the presence check below fail the whole call.
        return entityOperations.select(CustomerCoupon.class)
            .matching(Query.query(availableCriteria))
            .all()
            .collectList()
            .flatMap(customerCoupons -> {
                // Every requested coupon must still be available
                Set<Long> foundIds = customerCoupons.stream()
                    .map(CustomerCoupon::getId)
                    .collect(Collectors.toSet());
                // The first missing id aborts with noLongerAvailable, and no row has been written
                // yet at that point.
                for (Long id : customerCouponIds) {
                    if (!foundIds.contains(id)) {
                        return Mono.error(new BadRequestException(
                            "problemDetail.ecommerce.coupon.noLongerAvailable",
                            null, "Coupon (id=" + id + ") is no longer available."));
                    }
                }

                // Batch-load all coupon templates upfront to avoid repeated queries
                List<Long> couponIds = customerCoupons.stream()
                    .map(CustomerCoupon::getCouponId)
                    .distinct()
                    .toList();

                // Templates are looked up once for all instances rather than per instance.
                return couponRepository.findAllById(couponIds)
                    .collectMap(Coupon::getId)
                    .flatMap(couponMap -> {
                        // Holds one entry per instance, so two instances of the same template
                        // appear twice and count twice in the size passed to validateCombinations.
                        List<Coupon> coupons = customerCoupons.stream()
                            .map(cc -> couponMap.get(cc.getCouponId()))
                            .filter(c -> c != null)
                            .toList();

                        // Re-check combination rules at write time
                        return couponValidator.validateCombinations(
                                coupons, hasOrderDiscount, coupons.size())
                            .then(Flux.fromIterable(customerCoupons)
                                .flatMap(cc -> {
                                    // Find the corresponding detail by customerCouponId
                                    CouponDetail detail = appliedCoupons.stream()
                                        .filter(d -> d.customerCouponId().equals(cc.getId()))
                                        .findFirst()
                                        .orElse(null);
                                    // Every loaded instance came from an id in appliedCoupons, so
                                    // a detail is normally found. The null branch completes
                                    // without writing.
                                    if (detail == null) {
                                        return Mono.empty();
                                    }

                                    // Records the discount computed at resolve time and carried in
                                    // the CouponDetail. It is not recalculated here.
                                    CouponUsage usage = CouponUsage.builder()
                                        .customerCouponId(cc.getId())
                                        .orderId(orderId)
                                        .discountAmount(detail.discountAmount())
                                        .createdAt(Instant.now())
                                        .build();

                                    // Saving the mutated entity writes status, usedAt and
                                    // usedOrderId together. restoreUsage clears the same three
                                    // fields.
                                    cc.setStatus(CustomerCouponStatus.USED);
                                    cc.setUsedAt(Instant.now());
                                    cc.setUsedOrderId(orderId);

                                    // The usage row is saved first and the instance second, both
                                    // inside the surrounding transaction.
                                    return couponUsageRepository.save(usage)
                                        .then(customerCouponRepository.save(cc));
                                })
                                .then()
                            );
                    });
            })
            .as(transactionalOperator::transactional)
            .then();
    }

    /**
     * Reverses recordUsage for one order. Each usage row's instance returns to AVAILABLE with
     * usedAt and usedOrderId cleared, and the usage row is then deleted. expiresAt is untouched,
     * so a restored instance that has since expired is still filtered out by recordUsage's expiry
     * criterion.
     */
    @Override
    public Mono<Void> restoreUsage(Long orderId) {
        return couponUsageRepository.findByOrderId(orderId)
            .collectList()
            .flatMap(usages -> {
                // An order with no coupon usage completes with nothing written.
                if (usages.isEmpty()) {
                    return Mono.empty();
                }
                return Flux.fromIterable(usages)
                    .flatMap(usage -> customerCouponRepository
                        .findById(usage.getCustomerCouponId())
                        .flatMap(cc -> {
                            cc.setStatus(CustomerCouponStatus.AVAILABLE);
                            cc.setUsedAt(null);
                            cc.setUsedOrderId(null);
                            // The instance is saved before its usage row is deleted.
                            return customerCouponRepository.save(cc)
                                .then(couponUsageRepository.delete(usage));
                        })
                    )
                    .then();
            })
            .then();
    }

    /**
     * Pages one customer's instances, optionally filtered by status. Each instance is enriched
     * with its template's display fields through one findById per row. flatMapSequential keeps the
     * page order while the lookups overlap.
     */
    @Override
    public Mono<Page<CustomerCouponResponse>> listCustomerCoupons(
        Long customerId, CustomerCouponStatus status, Pageable pageable
    ) {
        Criteria criteria = Criteria.where("customer_id").is(customerId);
        if (status != null) {
            criteria = criteria.and(Criteria.where("status").is(status));
        }

        // Same split as in page: the paged form selects rows and the bare query feeds the count.
        Query query = Query.query(criteria);

        return entityOperations.select(CustomerCoupon.class)
            .matching(query.with(pageable))
            .all()
            .flatMapSequential(this::toCustomerCouponResponse)
            .collectList()
            .flatMap(list -> {
                var countQuery = entityOperations.select(CustomerCoupon.class)
                    .matching(query)
                    .count();
                return ReactivePageableExecutionUtils.getPage(list, pageable, countQuery);
            });
    }

    /**
     * Loads every enabled coupon, sorted by the pageable's sort, filters in Java and then slices
     * the page in memory. The total is the filtered count, not a database count. Each coupon that
     * passes isClaimable and has a per-customer limit costs one count query.
     */
    @Override
    public Mono<Page<CouponResponse>> listClaimableCoupons(Long customerId, Pageable pageable) {
        // One timestamp for the whole listing, so every coupon is judged against the same instant.
        Instant now = Instant.now();

        // Database-level filters: enabled + sort (time-window and stock in Java)
        Query query = Query.query(Criteria.where("is_enabled").is(true))
            .sort(pageable.getSort());

        // No limit or offset is applied here: the Java filters drop rows, and applying them after
        // a database page would make pages come up short.
        return entityOperations.select(Coupon.class)
            .matching(query)
            .all()
            .filter(coupon -> isClaimable(coupon, now))
            .filterWhen(coupon -> isWithinPerCustomerLimit(coupon, customerId))
            .map(this::toResponse)
            .collectList()
            .map(list -> toPage(list, pageable));
    }

    /**
     * Checks the enabled flag, time-window ({@code startsAt}/{@code endsAt}) and stock availability.
     * This is a pure in-memory filter — no database queries.
     */
    private static boolean isClaimable(Coupon coupon, Instant now) {
        if (!Boolean.TRUE.equals(coupon.getIsEnabled())) {
            return false;
        }
        // Both ends of the window are inclusive: at exactly startsAt or endsAt the coupon is still
        // claimable, since isBefore and isAfter are strict.
        if (coupon.getStartsAt() != null && now.isBefore(coupon.getStartsAt())) {
            return false;
        }
        if (coupon.getEndsAt() != null && now.isAfter(coupon.getEndsAt())) {
            return false;
        }
        // A null totalCount means unlimited stock, and a null issuedCount is read as 0. With a
        // total of 100, issued 99 is claimable and issued 100 is not.
        return coupon.getTotalCount() == null
            || Optional.ofNullable(coupon.getIssuedCount()).orElse(0) < coupon.getTotalCount();
    }

    /**
     * Checks whether the customer has claimed this coupon fewer times
     * than the per-customer limit allows.
     */
    private Mono<Boolean> isWithinPerCustomerLimit(Coupon coupon, Long customerId) {
        // A null perCustomerLimit means no per-customer cap, so no query runs.
        if (coupon.getPerCustomerLimit() == null) {
            return Mono.just(true);
        }
        // With a limit of 2, a count of 1 keeps the coupon and a count of 2 drops it.
        return customerCouponRepository.countByCouponIdAndCustomerId(coupon.getId(), customerId)
            .map(count -> count < coupon.getPerCustomerLimit());
    }

    /**
     * Builds a paged response from an in-memory list.
     */
    private static Page<CouponResponse> toPage(List<CouponResponse> list, Pageable pageable) {
        // Unpaged requests return the whole filtered list as a single page.
        if (pageable.isUnpaged()) {
            return new PageImpl<>(list);
        }
        // Clamp the offset to the list size
        long offset = pageable.getOffset();
        // An offset past the end gives an empty slice instead of an exception. With 5 items and
        // page size 3, page 1 has offset 3 and end min(6,5)=5, giving indexes 3 and 4. Page 2 has
        // offset 6, so start clamps to 5 and the content is empty with a total of 5.
        int start = offset >= list.size() ? list.size() : (int) offset;
        int end = Math.min(start + pageable.getPageSize(), list.size());
        // The page total is the full filtered size, not the slice size.
        return new PageImpl<>(list.subList(start, end), pageable, list.size());
    }

    /**
     * Each call issues its own template lookup. An empty findById result gives an empty Mono, so
     * the caller gets no response for that instance.
     */
    private Mono<CustomerCouponResponse> toCustomerCouponResponse(CustomerCoupon cc) {
        return couponRepository.findById(cc.getCouponId())
            .map(coupon -> CustomerCouponResponse.builder()
                .id(cc.getId())
                .couponId(cc.getCouponId())
                .couponName(coupon.getName())
                .description(coupon.getDescription())
                .calculationType(coupon.getCalculationType())
                .discountValue(coupon.getDiscountValue())
                .maxDiscountAmount(coupon.getMaxDiscountAmount())
                .scope(coupon.getScope())
                .combineWithOrderDiscount(coupon.getCombineWithOrderDiscount())
                .combineWithCoupons(coupon.getCombineWithCoupons())
                .minOrderAmount(coupon.getMinOrderAmount())
                .status(cc.getStatus())
                .issuedAt(cc.getIssuedAt())
                .expiresAt(cc.getExpiresAt())
                .build());
    }

    /**
     * Resolves the full set of product IDs covered by a coupon's scope.
     * Combines directly listed product IDs with products from categories.
     */
    Mono<Set<Long>> resolveQualifyingProductIds(
        @Nullable List<Long> productIds,
        @Nullable List<Long> categoryIds
    ) {
        // Returns an empty set without any query when neither list has entries.
        if ((productIds == null || productIds.isEmpty())
            && (categoryIds == null || categoryIds.isEmpty())) {
            return Mono.just(Collections.emptySet());
        }

        // Category expansion queries the product repository only when category ids are given.
        Flux<Long> fromCategories = (categoryIds != null && !categoryIds.isEmpty())
            ? productRepository.findProductIdsByCategoryIds(categoryIds)
            : Flux.empty();

        return fromCategories
            .collectList()
            .map(categoryProductIds -> {
                // The HashSet merges both sources and removes overlap: products [1,2] plus
                // category products [2,3] give {1,2,3}.
                var combined = new HashSet<Long>();
                if (productIds != null) {
                    combined.addAll(productIds);
                }
                combined.addAll(categoryProductIds);
                return combined;
            });
    }

    /**
     * Resolves the full set of product IDs excluded by a coupon's exclusion list.
     * Combines directly listed excluded product IDs with products from excluded categories.
     */
    Mono<Set<Long>> resolveExcludedProductIds(
        @Nullable List<Long> productIds,
        @Nullable List<Long> categoryIds
    ) {
        // Same shape as the qualifying resolver: null or empty inputs short-circuit, so an empty
        // set is passed as the excluded ids.
        if ((productIds == null || productIds.isEmpty())
            && (categoryIds == null || categoryIds.isEmpty())) {
            return Mono.just(Collections.emptySet());
        }

        Flux<Long> fromCategories = (categoryIds != null && !categoryIds.isEmpty())
            ? productRepository.findProductIdsByCategoryIds(categoryIds)
            : Flux.empty();

        return fromCategories
            .collectList()
            .map(categoryProductIds -> {
                // A product listed directly and also found under an excluded category appears only
                // once.
                var combined = new HashSet<Long>();
                if (productIds != null) {
                    combined.addAll(productIds);
                }
                combined.addAll(categoryProductIds);
                return combined;
            });
    }

    /**
     * Calculates the discount a coupon grants for the given items.
     */
    Mono<BigDecimal> calculateCouponDiscount(
        Coupon coupon,
        List<CalculateResult.ItemPriceDetail> itemDetails,
        Set<Long> excludedProductIds,
        Set<Long> qualifyingProductIds
    ) {
        // Makes the same calculator call as Phase 2 of resolveCouponsInternal. fromSupplier defers
        // the calculation until subscription and turns a thrown exception into an error signal.
        return Mono.fromSupplier(() -> discountCalculator.calculate(
            coupon.getCalculationType(),
            coupon.getDiscountValue(),
            coupon.getMaxDiscountAmount(),
            coupon.getScope(),
            coupon.getExcludeSaleItems(),
            itemDetails,
            excludedProductIds,
            qualifyingProductIds
        ));
    }

    /**
     * Maps a request to a new entity, and create then sets the timestamps and counters. Booleans
     * left null default here: excludeSaleItems to false, and combineWithOrderDiscount,
     * combineWithCoupons and isEnabled to true.
     */
    private Coupon toEntity(CouponRequest request) {
        return Coupon.builder()
            .name(request.getName())
            .description(request.getDescription())
            .calculationType(request.getCalculationType())
            .discountValue(request.getDiscountValue())
            .maxDiscountAmount(request.getMaxDiscountAmount())
            .scope(request.getScope())
            .qualifyingProductIds(request.getQualifyingProductIds())
            .qualifyingCategoryIds(request.getQualifyingCategoryIds())
            .excludedProductIds(request.getExcludedProductIds())
            .excludedCategoryIds(request.getExcludedCategoryIds())
            .excludeSaleItems(request.getExcludeSaleItems() != null && request.getExcludeSaleItems())
            .minOrderAmount(request.getMinOrderAmount())
            .totalCount(request.getTotalCount())
            .perCustomerLimit(request.getPerCustomerLimit())
            .validDays(request.getValidDays())
            .startsAt(request.getStartsAt())
            .endsAt(request.getEndsAt())
            .combineWithOrderDiscount(request.getCombineWithOrderDiscount() == null
                || request.getCombineWithOrderDiscount())
            .combineWithCoupons(request.getCombineWithCoupons() == null
                || request.getCombineWithCoupons())
            .isEnabled(request.getIsEnabled() == null || request.getIsEnabled())
            .build();
    }

    /**
     * Fields follow two rules. Name, calculationType, discountValue, scope, excludeSaleItems,
     * validDays and the three combine/enabled flags keep their stored value when the request has
     * null. The rest are always overwritten, so a null clears them. Because issuedCount is
     * untouched, lowering totalCount to 50 when 80 are issued makes isClaimable false.
     */
    private void updateEntity(Coupon existing, CouponRequest request) {
        if (request.getName() != null) {
            existing.setName(request.getName());
        }
        existing.setDescription(request.getDescription());
        if (request.getCalculationType() != null) {
            existing.setCalculationType(request.getCalculationType());
        }
        if (request.getDiscountValue() != null) {
            existing.setDiscountValue(request.getDiscountValue());
        }
        existing.setMaxDiscountAmount(request.getMaxDiscountAmount());
        if (request.getScope() != null) {
            existing.setScope(request.getScope());
        }
        if (request.getExcludeSaleItems() != null) {
            existing.setExcludeSaleItems(request.getExcludeSaleItems());
        }
        existing.setQualifyingProductIds(request.getQualifyingProductIds());
        existing.setQualifyingCategoryIds(request.getQualifyingCategoryIds());
        existing.setExcludedProductIds(request.getExcludedProductIds());
        existing.setExcludedCategoryIds(request.getExcludedCategoryIds());
        existing.setMinOrderAmount(request.getMinOrderAmount());
        existing.setTotalCount(request.getTotalCount());
        existing.setPerCustomerLimit(request.getPerCustomerLimit());
        if (request.getValidDays() != null) {
            existing.setValidDays(request.getValidDays());
        }
        existing.setStartsAt(request.getStartsAt());
        existing.setEndsAt(request.getEndsAt());
        if (request.getCombineWithOrderDiscount() != null) {
            existing.setCombineWithOrderDiscount(request.getCombineWithOrderDiscount());
        }
        if (request.getCombineWithCoupons() != null) {
            existing.setCombineWithCoupons(request.getCombineWithCoupons());
        }
        if (request.getIsEnabled() != null) {
            existing.setIsEnabled(request.getIsEnabled());
        }
    }

    /**
     * Copies every template field, including issuance and distribution progress. The same mapping
     * serves listClaimableCoupons, so customers listing claimable coupons receive these fields
     * too.
     */
    private CouponResponse toResponse(Coupon coupon) {
        return CouponResponse.builder()
            .id(coupon.getId())
            .name(coupon.getName())
            .description(coupon.getDescription())
            .calculationType(coupon.getCalculationType())
            .discountValue(coupon.getDiscountValue())
            .maxDiscountAmount(coupon.getMaxDiscountAmount())
            .scope(coupon.getScope())
            .qualifyingProductIds(coupon.getQualifyingProductIds())
            .qualifyingCategoryIds(coupon.getQualifyingCategoryIds())
            .excludedProductIds(coupon.getExcludedProductIds())
            .excludedCategoryIds(coupon.getExcludedCategoryIds())
            .excludeSaleItems(coupon.getExcludeSaleItems())
            .minOrderAmount(coupon.getMinOrderAmount())
            .totalCount(coupon.getTotalCount())
            .issuedCount(coupon.getIssuedCount())
            .perCustomerLimit(coupon.getPerCustomerLimit())
            .distributeToAll(coupon.getDistributeToAll())
            .distributionTargetIds(coupon.getDistributionTargetIds())
            .distributionProcessedCount(coupon.getDistributionProcessedCount())
            .distributionStartedAt(coupon.getDistributionStartedAt())
            .distributionCompletedAt(coupon.getDistributionCompletedAt())
            .validDays(coupon.getValidDays())
            .startsAt(coupon.getStartsAt())
            .endsAt(coupon.getEndsAt())
            .combineWithOrderDiscount(coupon.getCombineWithOrderDiscount())
            .combineWithCoupons(coupon.getCombineWithCoupons())
            .isEnabled(coupon.getIsEnabled())
            .createdAt(coupon.getCreatedAt())
            .updatedAt(coupon.getUpdatedAt())
            .build();
    }
}
