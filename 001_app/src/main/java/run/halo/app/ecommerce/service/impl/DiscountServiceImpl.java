/*
 * Manages discounts: validated create, update and delete, lookup and paging, choosing which
 * discount applies to a cart, and recording or reversing its use by an order. resolveDiscount
 * takes one of two paths: a single code discount checked by DiscountValidator, or the largest of
 * all enabled automatic discounts screened in memory. Both paths widen product and category rules
 * into product id sets and let DiscountCalculator compute the amount. recordUsage writes a usage
 * row and bumps the discount's counter in one transaction, and restoreUsage and
 * getDiscountForOrder find that row again by order id.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityOperations;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CalculationType;
import run.halo.app.ecommerce.entity.Discount;
import run.halo.app.ecommerce.entity.DiscountApplication;
import run.halo.app.ecommerce.entity.DiscountUsage;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.DiscountRequest;
import run.halo.app.ecommerce.model.DiscountResponse;
import run.halo.app.ecommerce.repository.DiscountRepository;
import run.halo.app.ecommerce.repository.DiscountUsageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.service.DiscountCalculator;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.service.DiscountValidator;
import run.halo.app.infra.exception.NotFoundException;

@Slf4j
@Service
@RequiredArgsConstructor
class DiscountServiceImpl implements DiscountService {

    /**
     * Message for the case where incrementUsageCount reports no updated row, which recordUsage
     * treats as the usage limit being reached.
     */
    private static final String USAGE_LIMIT_REACHED_MESSAGE =
        "Discount usage limit has been reached during atomic increment.";

    private final DiscountRepository discountRepository;
    private final DiscountUsageRepository discountUsageRepository;
    private final DiscountCalculator discountCalculator;
    private final DiscountValidator discountValidator;
    private final ProductRepository productRepository;
    private final R2dbcEntityOperations entityOperations;
    private final TransactionalOperator transactionalOperator;

    @Override
    public Mono<DiscountResponse> create(DiscountRequest request) {
        // Validation, including the automatic-discount limit check, runs first. The entity is
        // built inside defer, so nothing is mapped or saved when validation fails. usageCount
        // always starts at 0 whatever the request says.
        return validateRequest(request)
            .then(Mono.defer(() -> {
                var discount = toEntity(request);
                discount.setCreatedAt(Instant.now());
                discount.setUpdatedAt(Instant.now());
                discount.setUsageCount(0);

                // Normalize code to uppercase
                if (discount.getCode() != null) {
                    // The upper-case form matches resolveDiscount, which upper-cases the incoming
                    // code before findByCode, so "save10" is stored and found as "SAVE10".
                    discount.setCode(discount.getCode().toUpperCase());
                }

                return discountRepository.save(discount);
            }))
            .map(this::toResponse);
    }

    @Override
    public Mono<DiscountResponse> update(Long id, DiscountRequest request) {
        // Passing false skips the generic automatic-limit check. validateAutomaticLimitForUpdate
        // counts only when the discount moves from inactive to active automatic, so editing an
        // already active automatic discount does not count it against the limit.
        return discountRepository.findById(id)
            .switchIfEmpty(Mono.error(
                new NotFoundException("Discount not found with id: " + id)))
            .flatMap(existing -> validateRequest(request, false)
                .then(validateAutomaticLimitForUpdate(existing, request))
                .then(Mono.defer(() -> {
                    // Mutates the loaded entity in place. updateEntity decides which fields keep
                    // their value when absent and which are overwritten with null.
                    updateEntity(existing, request);
                    existing.setUpdatedAt(Instant.now());
                    return discountRepository.save(existing);
                })))
            .map(this::toResponse);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // A discount with any usage rows is refused, and the error stops then() from running
        // deleteById. An unknown id has zero usages and still reaches deleteById.
        return discountUsageRepository.countByDiscountId(id)
            .filter(count -> count == 0)
            .switchIfEmpty(Mono.error(new BadRequestException(
                "problemDetail.ecommerce.discount.cannotDeleteInUse", null,
                "Cannot delete a discount that has been used. "
                    + "Disable it instead.")))
            .then(discountRepository.deleteById(id));
    }

    @Override
    public Mono<DiscountResponse> getById(Long id) {
        // Unlike update, a missing id yields an empty Mono rather than a NotFoundException.
        return discountRepository.findById(id).map(this::toResponse);
    }

    @Override
    public Mono<Page<DiscountResponse>> page(Pageable pageable) {
        Query query = Query.empty();
        // Paging is attached only to the select. The unpaged query feeds the count, which getPage
        // subscribes to only when the page cannot reveal the total.
        return entityOperations
            .select(Discount.class)
            .matching(query.with(pageable))
            .all()
            .map(this::toResponse)
            .collectList()
            .flatMap(discounts -> {
                var count = entityOperations.select(Discount.class).matching(query).count();
                return ReactivePageableExecutionUtils.getPage(discounts, pageable, count);
            });
    }

    @Override
    public Mono<DiscountResponse> resolveDiscount(
        @Nullable String code,
        @Nullable Long customerId,
        BigDecimal saleSubtotal,
        List<CalculateResult.ItemPriceDetail> itemDetails
    ) {
        // Path 1: CODE discount
        if (code != null && !code.isBlank()) {
            // When any non-blank code is given, automatic discounts are never considered. An
            // unknown code completes empty, and a validator error propagates to the caller.
            String normalizedCode = code.toUpperCase();
            return discountRepository.findByCode(normalizedCode)
                .flatMap(discount -> discountValidator.validate(discount, customerId, saleSubtotal)
                    .thenReturn(discount))
                .flatMap(discount -> resolveScopeAndCalculate(discount, itemDetails));
        }

        // Path 2: AUTOMATIC discount
        return discountRepository
            .findByApplicationAndIsEnabledTrue(DiscountApplication.AUTOMATIC)
            .filter(discount -> {
                // Each automatic discount is screened against its time window, minimum subtotal
                // and total usage limit, and a null bound means no restriction. Only times
                // strictly before the start or strictly after the end are rejected. With
                // totalUsageLimit 10, a usageCount of 9 passes and a usageCount of 10 fails.
                Instant now = Instant.now();
                // Time validity
                if (discount.getStartsAt() != null && now.isBefore(discount.getStartsAt())) {
                    return false;
                }
                if (discount.getEndsAt() != null && now.isAfter(discount.getEndsAt())) {
                    return false;
                }
                // Min order amount
                if (discount.getMinOrderAmount() != null
                    && saleSubtotal.compareTo(discount.getMinOrderAmount()) < 0) {
                    return false;
                }
                // Total usage limit
                return discount.getTotalUsageLimit() == null
                    || discount.getUsageCount() < discount.getTotalUsageLimit();
            })
            .flatMap(discount -> filterByPerCustomerLimit(discount, customerId))
            .flatMap(discount -> resolveScopeAndCalculate(discount, itemDetails))
            .sort((a, b) -> {
                // Sorts by calculated amount in descending order, counting null as zero, and
                // next() keeps the first. Amounts 5.00, 12.50 and null pick the 12.50 discount.
                // When nothing qualifies, the result is an empty Mono.
                BigDecimal amountA = a.getCalculatedDiscountAmount() != null
                    ? a.getCalculatedDiscountAmount() : BigDecimal.ZERO;
                BigDecimal amountB = b.getCalculatedDiscountAmount() != null
                    ? b.getCalculatedDiscountAmount() : BigDecimal.ZERO;
                return amountB.compareTo(amountA);
            })
            .next();
    }

    private Mono<Discount> filterByPerCustomerLimit(
        Discount discount,
        @Nullable Long customerId
    ) {
        // The check is skipped when no per-customer limit is set or the customer id is null.
        // Otherwise the discount completes empty once the customer's usage count reaches the
        // limit: with a limit of 2, two recorded usages drop it and one keeps it.
        if (discount.getUsageLimitPerCustomer() == null || customerId == null) {
            return Mono.just(discount);
        }
        return discountUsageRepository
            .countByDiscountIdAndCustomerId(discount.getId(), customerId)
            .filter(count -> count < discount.getUsageLimitPerCustomer())
            .map(ignored -> discount);
    }

    private Mono<DiscountResponse> resolveScopeAndCalculate(
        Discount discount,
        List<CalculateResult.ItemPriceDetail> itemDetails
    ) {
        // Both id sets are resolved concurrently. Each helper always emits a set, possibly empty,
        // so zip fires unless a query errors. DiscountCalculator decides what an empty qualifying
        // set means for scope.
        return Mono.zip(
            resolveQualifyingProductIds(discount),
            resolveExcludedProductIds(discount)
        ).map(tuple -> {
            Set<Long> qualifyingProductIds = tuple.getT1();
            Set<Long> excludedProductIds = tuple.getT2();

            var response = toResponse(discount);
            BigDecimal amount = discountCalculator.calculate(
                discount, itemDetails, excludedProductIds, qualifyingProductIds);
            response.setCalculatedDiscountAmount(amount);
            return response;
        });
    }

    /**
     * Merges the explicit product ids with every product id found under the listed categories into
     * a HashSet, so duplicates collapse: products [1,2] plus category products [2,3] give {1,2,3}.
     * With neither list set, it returns an empty set without querying.
     */
    private Mono<Set<Long>> resolveQualifyingProductIds(Discount discount) {
        List<Long> productIds = discount.getQualifyingProductIds();
        List<Long> categoryIds = discount.getQualifyingCategoryIds();
        if ((productIds == null || productIds.isEmpty())
            && (categoryIds == null || categoryIds.isEmpty())) {
            return Mono.just(Collections.emptySet());
        }
        Flux<Long> fromCategories = categoryIds != null && !categoryIds.isEmpty()
            ? productRepository.findProductIdsByCategoryIds(categoryIds)
            : Flux.empty();
        return fromCategories.collectList().map(categoryProductIds -> {
            var combined = new HashSet<Long>();
            if (productIds != null) {
                combined.addAll(productIds);
            }
            combined.addAll(categoryProductIds);
            return combined;
        });
    }

    /**
     * The same union as resolveQualifyingProductIds, built from the excluded product and category
     * lists.
     */
    private Mono<Set<Long>> resolveExcludedProductIds(Discount discount) {
        List<Long> productIds = discount.getExcludedProductIds();
        List<Long> categoryIds = discount.getExcludedCategoryIds();
        if ((productIds == null || productIds.isEmpty())
            && (categoryIds == null || categoryIds.isEmpty())) {
            return Mono.just(Collections.emptySet());
        }
        Flux<Long> fromCategories = categoryIds != null && !categoryIds.isEmpty()
            ? productRepository.findProductIdsByCategoryIds(categoryIds)
            : Flux.empty();
        return fromCategories.collectList().map(categoryProductIds -> {
            var combined = new HashSet<Long>();
            if (productIds != null) {
                combined.addAll(productIds);
            }
            combined.addAll(categoryProductIds);
            return combined;
        });
    }

    @Override
    public Mono<Void> recordUsage(
        Long discountId,
        Long customerId,
        Long orderId,
        BigDecimal discountAmount
    ) {
        var usage = DiscountUsage.builder()
            .discountId(discountId)
            .customerId(customerId)
            .orderId(orderId)
            .discountAmount(discountAmount)
            .createdAt(Instant.now())
            .build();

        // Use atomic increment with usage_limit check to prevent race conditions
        var saveUsage = discountUsageRepository.save(usage);
        // A zero affected-row count from incrementUsageCount becomes a BadRequestException.
        // Because the usage row is saved in the same transaction, that error rolls back the row
        // too, leaving neither a new row nor a changed counter.
        var incrementUsage = discountRepository
            .incrementUsageCount(discountId)
            .filter(rows -> rows > 0)
            .switchIfEmpty(
                Mono.error(
                    () -> new BadRequestException(
                        "problemDetail.ecommerce.discount.usageLimitReached",
                        null,
                        USAGE_LIMIT_REACHED_MESSAGE)));

        // then() subscribes to the increment only after the save completes, and transactional
        // wraps both writes.
        var pipeline = saveUsage
            .then(incrementUsage)
            .as(transactionalOperator::transactional);
        return pipeline.then();
    }

    @Override
    public Mono<Void> restoreUsage(Long orderId) {
        // Only the first usage found for the order is reversed: its row is deleted, then the
        // discount's counter is decremented. An order with no usage completes empty and changes
        // nothing.
        return discountUsageRepository.findByOrderId(orderId)
            .next()
            .flatMap(usage -> {
                var deleteUsage = discountUsageRepository.delete(usage);
                var decrementUsage = discountRepository
                    .decrementUsageCount(usage.getDiscountId());
                return deleteUsage.then(decrementUsage);
            })
            .then();
    }

    @Override
    public Mono<DiscountResponse> getDiscountForOrder(Long orderId) {
        // Reports the discount's current settings with calculatedDiscountAmount set to the amount
        // stored on the order's first usage row. The result is empty when there is no usage row or
        // the discount row no longer exists.
        return discountUsageRepository.findByOrderId(orderId)
            .next()
            .flatMap(usage -> discountRepository.findById(usage.getDiscountId())
                .map(discount -> {
                    var response = toResponse(discount);
                    response.setCalculatedDiscountAmount(usage.getDiscountAmount());
                    return response;
                }));
    }

    // Private helpers

    private Mono<Void> validateRequest(DiscountRequest request) {
        return validateRequest(request, true);
    }

    /**
     * Checks run in order and the first failure is returned, with a blank code treated as no code.
     * A percentage of 100 passes and 100.01 fails. The limit count is queried only after every
     * static check passes and checkAutomaticLimit is true.
     */
    private Mono<Void> validateRequest(DiscountRequest request, boolean checkAutomaticLimit) {
        // Automatic discounts should not have a code
        if (request.getApplication() == DiscountApplication.AUTOMATIC
            && request.getCode() != null && !request.getCode().isBlank()) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.discount.automaticWithCode", null,
                "Automatic discounts should not have a code."));
        }

        // CODE discounts must have a code
        if (request.getApplication() == DiscountApplication.CODE
            && (request.getCode() == null || request.getCode().isBlank())) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.discount.codeRequired", null,
                "Code discounts must have a code."));
        }

        // Validate percentage range
        if (request.getCalculationType() == CalculationType.PERCENTAGE
            && request.getDiscountValue().compareTo(BigDecimal.valueOf(100)) > 0) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.discount.invalidPercentage", null,
                "Percentage discount value must be between 0 and 100."));
        }

        // Check automatic discount limit for new/enabling active automatic discounts
        if (checkAutomaticLimit && isNewActiveAutomatic(request)) {
            return discountRepository.countActiveByApplication(DiscountApplication.AUTOMATIC)
                .flatMap(discountValidator::validateAutomaticLimit);
        }

        return Mono.empty();
    }

    private boolean isNewActiveAutomatic(DiscountRequest request) {
        // A null isEnabled counts as enabled, matching toEntity, which stores a null isEnabled as
        // true.
        return request.getApplication() == DiscountApplication.AUTOMATIC
            && (request.getIsEnabled() == null || request.getIsEnabled());
    }

    private Mono<Void> validateAutomaticLimitForUpdate(
        Discount existing,
        DiscountRequest request
    ) {
        // wasActive uses the stored values. willBeActive takes each request field when present and
        // otherwise falls back to the stored one, mirroring updateEntity. For example, a disabled
        // automatic discount updated with isEnabled true triggers the count, while an already
        // enabled one skips it.
        boolean wasActive = existing.getApplication() == DiscountApplication.AUTOMATIC
            && Boolean.TRUE.equals(existing.getIsEnabled());
        boolean willBeActive =
            (request.getApplication() != null
                ? request.getApplication() == DiscountApplication.AUTOMATIC
                : existing.getApplication() == DiscountApplication.AUTOMATIC)
            && (request.getIsEnabled() != null
                ? request.getIsEnabled() : Boolean.TRUE.equals(existing.getIsEnabled()));

        // If the discount was not previously active
        // but will become active, validate the limit
        if (!wasActive && willBeActive) {
            return discountRepository.countActiveByApplication(DiscountApplication.AUTOMATIC)
                .flatMap(discountValidator::validateAutomaticLimit);
        }
        return Mono.empty();
    }

    private Discount toEntity(DiscountRequest request) {
        // A null excludeSaleItems becomes false and a null isEnabled becomes true. The request's
        // productIds and categoryIds fill the qualifying lists, and the code is copied as sent,
        // then upper-cased by create.
        return Discount.builder()
            .code(request.getCode())
            .name(request.getName())
            .description(request.getDescription())
            .application(request.getApplication())
            .calculationType(request.getCalculationType())
            .discountValue(request.getDiscountValue())
            .maxDiscountAmount(request.getMaxDiscountAmount())
            .scope(request.getScope())
            .excludeSaleItems(
                request.getExcludeSaleItems() != null && request.getExcludeSaleItems())
            .minOrderAmount(request.getMinOrderAmount())
            .totalUsageLimit(request.getTotalUsageLimit())
            .usageLimitPerCustomer(request.getUsageLimitPerCustomer())
            .startsAt(request.getStartsAt())
            .endsAt(request.getEndsAt())
            .qualifyingProductIds(request.getProductIds())
            .qualifyingCategoryIds(request.getCategoryIds())
            .excludedProductIds(request.getExcludedProductIds())
            .excludedCategoryIds(request.getExcludedCategoryIds())
            .isEnabled(request.getIsEnabled() == null || request.getIsEnabled())
            .build();
    }

    /**
     * Code, name, application, calculationType, discountValue, scope, excludeSaleItems and
     * isEnabled keep their stored values when the request leaves them null. Description,
     * maxDiscountAmount, minOrderAmount, both usage limits, both dates and all four id lists are
     * always overwritten, so sending null clears them.
     */
    private void updateEntity(Discount existing, DiscountRequest request) {
        if (request.getCode() != null) {
            existing.setCode(request.getCode().toUpperCase());
        }
        if (request.getName() != null) {
            existing.setName(request.getName());
        }
        existing.setDescription(request.getDescription());
        if (request.getApplication() != null) {
            existing.setApplication(request.getApplication());
            // Clear code when switching to automatic
            if (request.getApplication() == DiscountApplication.AUTOMATIC) {
                // This runs after the code assignment above, so switching to AUTOMATIC clears any
                // code sent in the same request.
                existing.setCode(null);
            }
        }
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
        existing.setMinOrderAmount(request.getMinOrderAmount());
        existing.setTotalUsageLimit(request.getTotalUsageLimit());
        existing.setUsageLimitPerCustomer(request.getUsageLimitPerCustomer());
        existing.setStartsAt(request.getStartsAt());
        existing.setEndsAt(request.getEndsAt());
        existing.setQualifyingProductIds(request.getProductIds());
        existing.setQualifyingCategoryIds(request.getCategoryIds());
        existing.setExcludedProductIds(request.getExcludedProductIds());
        existing.setExcludedCategoryIds(request.getExcludedCategoryIds());
        if (request.getIsEnabled() != null) {
            existing.setIsEnabled(request.getIsEnabled());
        }
    }

    private DiscountResponse toResponse(Discount discount) {
        // calculatedDiscountAmount is left unset here; callers that compute or look up an amount
        // fill it in afterwards.
        return DiscountResponse.builder()
            .id(discount.getId())
            .code(discount.getCode())
            .name(discount.getName())
            .description(discount.getDescription())
            .application(discount.getApplication())
            .calculationType(discount.getCalculationType())
            .discountValue(discount.getDiscountValue())
            .maxDiscountAmount(discount.getMaxDiscountAmount())
            .scope(discount.getScope())
            .excludeSaleItems(discount.getExcludeSaleItems())
            .minOrderAmount(discount.getMinOrderAmount())
            .totalUsageLimit(discount.getTotalUsageLimit())
            .usageLimitPerCustomer(discount.getUsageLimitPerCustomer())
            .startsAt(discount.getStartsAt())
            .endsAt(discount.getEndsAt())
            .isEnabled(discount.getIsEnabled())
            .usageCount(discount.getUsageCount())
            .productIds(discount.getQualifyingProductIds())
            .categoryIds(discount.getQualifyingCategoryIds())
            .excludedProductIds(discount.getExcludedProductIds())
            .excludedCategoryIds(discount.getExcludedCategoryIds())
            .createdAt(discount.getCreatedAt())
            .updatedAt(discount.getUpdatedAt())
            .build();
    }

}
