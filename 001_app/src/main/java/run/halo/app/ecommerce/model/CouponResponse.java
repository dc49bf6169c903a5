/*
 * Carries coupon data as a plain value object: Lombok @Data generates getters, setters, equals,
 * hashCode and toString, and @Builder supplies a fluent builder for constructing instances. Fields
 * marked @Nullable may be left unset, while the others carry no such marker.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.CalculationType;
import run.halo.app.ecommerce.entity.DiscountScope;

/**
* 优惠券响应.
*/
@Data
@Builder
public class CouponResponse {

    // 基本信息
    private Long id;
    private String name;

    @Nullable
    private String description;  // 描述

    // 折扣配置
    private CalculationType calculationType;
    private BigDecimal discountValue;
    @Nullable
    private BigDecimal maxDiscountAmount;

    // 适用范围
    private DiscountScope scope;
    @Nullable
    private List<Long> qualifyingProductIds;   // 合格产品 ID 列表
    @Nullable
    private List<Long> qualifyingCategoryIds;
    @Nullable
    private List<Long> excludedProductIds;  // 排除产品 ID 列表
    @Nullable
    private List<Long> excludedCategoryIds;
    private Boolean excludeSaleItems;
    @Nullable
    private BigDecimal minOrderAmount;

    // 发行额度
    @Nullable
    private Integer totalCount;
    private Integer issuedCount;
    @Nullable
    private Integer perCustomerLimit;

    // 发放范围配置
    @Nullable
    private Boolean distributeToAll;
    @Nullable
    private List<Long> distributionTargetIds;

    // 分发进度
    private Integer distributionProcessedCount;
    /**
     * The start and completion times are both nullable, so either may be absent from a response,
     * while distributionProcessedCount has no such mark.
     */
    @Nullable
    private Instant distributionStartedAt;
    @Nullable
    private Instant distributionCompletedAt;

    // 有效期
    private Integer validDays;
    /**
     * startsAt and endsAt are nullable, but validDays above is not.
     */
    @Nullable
    private Instant startsAt;
    @Nullable
    private Instant endsAt;

    // 叠加规则
    private Boolean combineWithOrderDiscount;
    private Boolean combineWithCoupons;

    // 状态
    private Boolean isEnabled;

    // 时间戳
    private Instant createdAt;
    private Instant updatedAt;
}
