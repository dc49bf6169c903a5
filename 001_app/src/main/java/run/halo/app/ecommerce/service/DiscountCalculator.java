package run.halo.app.ecommerce.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

import run.halo.app.ecommerce.entity.CalculationType;
import run.halo.app.ecommerce.entity.Discount;
import run.halo.app.ecommerce.entity.DiscountScope;
import run.halo.app.ecommerce.model.CalculateResult;

/**
 * Calculates discount amounts based on discount configuration and cart items.
 *
 * <p>Supports PERCENTAGE and AMOUNT calculation types with scope filtering
 * (SUBTOTAL, QUALIFYING_ITEMS) and excludeSaleItems logic.
 */
@Component
public class DiscountCalculator {

    /**
     * Calculates the discount amount for the given discount and cart items.
     * Reads calculation parameters from individual fields.
     *
     * @param discount the discount configuration
     * @param itemDetails individual item price details from fee calculation
     * @param excludedProductIds product IDs excluded from discount scope
     * @param qualifyingProductIds product IDs qualifying for discount scope
     * @return the calculated discount amount, never null
     */
    public BigDecimal calculate(Discount discount,
            List<CalculateResult.ItemPriceDetail> itemDetails,
            Set<Long> excludedProductIds,
            Set<Long> qualifyingProductIds) {
        return calculate(
                discount.getCalculationType(),
                discount.getDiscountValue(),
                discount.getMaxDiscountAmount(),
                discount.getScope(),
                discount.getExcludeSaleItems(),
                itemDetails,
                excludedProductIds,
                qualifyingProductIds);
    }

    /**
     * Calculates the discount amount using a unified set of calculation parameters.
     *
     * @param type the calculation type (PERCENTAGE or AMOUNT)
     * @param value the discount value (percentage number or fixed amount)
     * @param maxDiscountAmount optional cap for percentage discounts, may be null
     * @param scope the discount scope (SUBTOTAL or QUALIFYING_ITEMS)
     * @param excludeSaleItems whether to exclude items already on sale
     * @param itemDetails individual item price details from fee calculation
     * @param excludedProductIds product IDs excluded from discount scope
     * @param qualifyingProductIds product IDs qualifying for discount scope
     * @return the calculated discount amount, never null
     */
    public BigDecimal calculate(CalculationType type,
            BigDecimal value,
            BigDecimal maxDiscountAmount,
            DiscountScope scope,
            Boolean excludeSaleItems,
            List<CalculateResult.ItemPriceDetail> itemDetails,
            Set<Long> excludedProductIds,
            Set<Long> qualifyingProductIds) {

        var filteredItems = filterQualifyingItems(itemDetails, scope, excludeSaleItems,
                excludedProductIds, qualifyingProductIds);

        var scopeSubtotal = filteredItems.stream()
                .map(CalculateResult.ItemPriceDetail::saleSubtotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        if (scopeSubtotal.signum() <= 0) {
            return BigDecimal.ZERO;
        }

        return computeDiscountAmount(type, value, maxDiscountAmount, scopeSubtotal);
    }

    private List<CalculateResult.ItemPriceDetail> filterQualifyingItems(
            List<CalculateResult.ItemPriceDetail> itemDetails,
            DiscountScope scope,
            Boolean excludeSaleItems,
            Set<Long> excludedProductIds,
            Set<Long> qualifyingProductIds) {

        return itemDetails.stream()
                .filter(item -> !excludedProductIds.contains(item.productId()))
                .filter(item -> !Boolean.TRUE.equals(excludeSaleItems)
                        || item.originalPrice().compareTo(item.salePrice()) <= 0)
                .filter(item -> scope != DiscountScope.QUALIFYING_ITEMS
                        || qualifyingProductIds.contains(item.productId()))
                .toList();
    }

    private BigDecimal computeDiscountAmount(CalculationType type,
            BigDecimal value,
            BigDecimal maxDiscountAmount,
            BigDecimal scopeSubtotal) {

        if (type == CalculationType.AMOUNT) {
            return value.min(scopeSubtotal);
        }

        // PERCENTAGE: value is a percentage (e.g., 10 means 10%)
        var percentage = value.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        var computed = scopeSubtotal.multiply(percentage);
        if (maxDiscountAmount != null && maxDiscountAmount.signum() > 0) {
            computed = computed.min(maxDiscountAmount);
        }
        return computed.min(scopeSubtotal);
    }
}
