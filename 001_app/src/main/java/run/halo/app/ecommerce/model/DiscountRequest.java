/*
 * Holds the discount settings a client submits, with Bean Validation constraints on the required
 * fields. Lombok's @Data generates accessors, equals, hashCode and toString. The name must be
 * non-blank, and the application, calculation type, discount value and scope must be non-null.
 * Every other field may be null.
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
import run.halo.app.ecommerce.entity.DiscountApplication;
import run.halo.app.ecommerce.entity.DiscountScope;

@Data
public class DiscountRequest {
    // 折扣码（可选）
    private @Nullable String code;

    /**
     * Braced messages are message keys that the validator resolves from a resource bundle, not
     * literal text.
     */
    @NotBlank(message = "{validation.ecommerce.discount.name.notBlank}")
    private String name;

    private @Nullable String description;

    @NotNull(message = "{validation.ecommerce.discount.application.notNull}")
    private DiscountApplication application;

    @NotNull(message = "{validation.ecommerce.discount.calculationType.notNull}")
    private CalculationType calculationType;

    /**
     * Only presence is checked here, and no sign or range constraint is declared.
     */
    @NotNull(message = "{validation.ecommerce.discount.discountValue.notNull}")
    private BigDecimal discountValue;

    private @Nullable BigDecimal maxDiscountAmount;

    @NotNull(message = "{validation.ecommerce.discount.scope.notNull}")
    private DiscountScope scope;

    /**
     * Boxed Boolean and Integer types let these fields stay null, which keeps an unset value
     * distinct from false or zero.
     */
    private @Nullable Boolean excludeSaleItems;

    private @Nullable BigDecimal minOrderAmount;

    private @Nullable Integer totalUsageLimit;

    private @Nullable Integer usageLimitPerCustomer;

    private @Nullable Instant startsAt;

    private @Nullable Instant endsAt;

    private @Nullable Boolean isEnabled;

    // 关联商品IDs
    private @Nullable List<Long> productIds;

    // 关联分类IDs
    private @Nullable List<Long> categoryIds;

    // 排除商品IDs（可选）
    private @Nullable List<Long> excludedProductIds;

    // 排除分类IDs（可选）
    private @Nullable List<Long> excludedCategoryIds;
}
