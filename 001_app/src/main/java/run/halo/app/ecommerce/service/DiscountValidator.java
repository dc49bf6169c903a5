package run.halo.app.ecommerce.service;

import java.math.BigDecimal;
import java.time.Instant;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Discount;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.repository.DiscountUsageRepository;

/**
 * Validates discount applicability and usage limits.
 *
 * <p>Checks enabled status, date range, total usage limit, per-customer limit,
 * and minimum order amount. Also validates automatic discount limits.
 */
@Component
public class DiscountValidator {

    /**
     * Maximum number of active automatic discounts allowed.
     */
    public static final int MAX_ACTIVE_AUTOMATIC_DISCOUNTS = 5;

    private final DiscountUsageRepository discountUsageRepository;

    public DiscountValidator(DiscountUsageRepository discountUsageRepository) {
        this.discountUsageRepository = discountUsageRepository;
    }

    /**
     * Validates that a discount is applicable for the given order context.
     *
     * @param discount the discount to validate
     * @param customerId the customer ID (nullable)
     * @param saleSubtotal the sale subtotal for min order amount check
     * @return empty Mono on success, Mono.error on validation failure
     */
    public Mono<Void> validate(Discount discount, Long customerId, BigDecimal saleSubtotal) {
        if (!Boolean.TRUE.equals(discount.getIsEnabled())) {
            return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.discount.notEnabled",
                    null, "Discount is not enabled."));
        }

        var now = Instant.now();
        if (discount.getStartsAt() != null && now.isBefore(discount.getStartsAt())) {
            return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.discount.notYetValid",
                    null, "Discount is not yet valid."));
        }
        if (discount.getEndsAt() != null && now.isAfter(discount.getEndsAt())) {
            return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.discount.expired",
                    null, "Discount has expired."));
        }

        if (discount.getTotalUsageLimit() != null
                && discount.getUsageCount() >= discount.getTotalUsageLimit()) {
            return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.discount.usageLimitReached",
                    null, "Discount usage limit has been reached."));
        }

        if (discount.getMinOrderAmount() != null
                && saleSubtotal.compareTo(discount.getMinOrderAmount()) < 0) {
            return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.discount.minOrderAmountNotMet",
                    new Object[] {discount.getMinOrderAmount()},
                    "Minimum order amount of %s not met."
                            .formatted(discount.getMinOrderAmount())));
        }

        if (discount.getUsageLimitPerCustomer() != null && customerId != null) {
            return discountUsageRepository.countByDiscountIdAndCustomerId(
                            discount.getId(), customerId)
                    .filter(count -> count < discount.getUsageLimitPerCustomer())
                    .switchIfEmpty(Mono.error(new BadRequestException(
                            "problemDetail.ecommerce.discount.customerUsageLimitReached",
                            null, "You have reached the usage limit for this discount.")))
                    .then();
        }

        return Mono.empty();
    }

    /**
     * Validates that the maximum number of active automatic discounts has not been exceeded.
     *
     * @param currentCount the current count of active automatic discounts
     * @return empty Mono on success, Mono.error if limit reached
     */
    public Mono<Void> validateAutomaticLimit(long currentCount) {
        if (currentCount >= MAX_ACTIVE_AUTOMATIC_DISCOUNTS) {
            return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.discount.automaticLimitReached",
                    new Object[] {MAX_ACTIVE_AUTOMATIC_DISCOUNTS},
                    "Maximum number of active automatic discounts (%d) has been reached."
                            .formatted(MAX_ACTIVE_AUTOMATIC_DISCOUNTS)));
        }
        return Mono.empty();
    }
}
