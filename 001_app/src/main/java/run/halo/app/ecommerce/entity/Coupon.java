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
 * A coupon template: what it takes off, where it applies, how many are issued and to whom.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "coupons")
public class Coupon {

    @Id
    private Long id;

    private String name;

    private String description;

    private CalculationType calculationType;

    private BigDecimal discountValue;

    private BigDecimal maxDiscountAmount;

    private DiscountScope scope;

    private List<Long> qualifyingProductIds;

    private List<Long> qualifyingCategoryIds;

    private List<Long> excludedProductIds;

    private List<Long> excludedCategoryIds;

    private Boolean excludeSaleItems;

    private BigDecimal minOrderAmount;

    private Integer totalCount;

    private Integer issuedCount;

    private Integer perCustomerLimit;

    private Boolean distributeToAll;

    private List<Long> distributionTargetIds;

    private Integer distributionProcessedCount;

    private Instant distributionStartedAt;

    private Instant distributionCompletedAt;

    private Integer validDays;

    private Instant startsAt;

    private Instant endsAt;

    private Boolean combineWithOrderDiscount;

    private Boolean combineWithCoupons;

    private Boolean isEnabled;

    private Instant createdAt;

    private Instant updatedAt;
}
