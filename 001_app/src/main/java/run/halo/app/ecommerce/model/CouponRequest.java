/*
 * Holds the fields of a coupon definition as a mutable bean, with Jakarta Bean Validation
 * constraints marking required input: name, calculation type, discount value, scope and valid days
 * must be present, and every other field may be null.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.CalculationType;
import run.halo.app.ecommerce.entity.DiscountScope;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
public class CouponRequest {
    /**
     * NotBlank rejects null, empty and whitespace-only names.
     */
    @NotBlank
    private String name;

    @Nullable
    private String description;

    @NotNull
    private CalculationType calculationType;

    @NotNull
    private BigDecimal discountValue;

    @Nullable
    private BigDecimal maxDiscountAmount;

    @NotNull
    private DiscountScope scope;

    @Nullable
    private List<Long> qualifyingProductIds;

    @Nullable
    private List<Long> qualifyingCategoryIds;

    @Nullable
    private List<Long> excludedProductIds;

    @Nullable
    private List<Long> excludedCategoryIds;

    @Nullable
    private Boolean excludeSaleItems;

    @Nullable
    private BigDecimal minOrderAmount;

    @Nullable
    private Integer totalCount;

    @Nullable
    private Integer perCustomerLimit;

    /**
     * NotNull rejects only null, so zero or negative values still pass validation.
     */
    @NotNull
    private Integer validDays;

    @Nullable
    private Instant startsAt;

    @Nullable
    private Instant endsAt;

    @Nullable
    private Boolean combineWithOrderDiscount;

    @Nullable
    private Boolean combineWithCoupons;

    @Nullable
    private Boolean isEnabled;
}
