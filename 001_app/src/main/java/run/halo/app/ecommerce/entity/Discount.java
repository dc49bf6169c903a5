package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * An order discount, applied by its code or automatically.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "discounts")
public class Discount {

    @Id
    private Long id;

    private String code;

    private String name;

    private String description;

    private DiscountApplication application;

    private CalculationType calculationType;

    private BigDecimal discountValue;

    private BigDecimal maxDiscountAmount;

    private DiscountScope scope;

    private Boolean excludeSaleItems;

    private BigDecimal minOrderAmount;

    private Integer totalUsageLimit;

    private Integer usageLimitPerCustomer;

    private Instant startsAt;

    private Instant endsAt;

    private Boolean isEnabled;

    private Integer usageCount;

    private List<Long> qualifyingProductIds;

    private List<Long> qualifyingCategoryIds;

    private List<Long> excludedProductIds;

    private List<Long> excludedCategoryIds;

    private Instant createdAt;

    private Instant updatedAt;
}
