package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;
import lombok.Data;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.CalculationType;
import run.halo.app.ecommerce.entity.CustomerCouponStatus;
import run.halo.app.ecommerce.entity.DiscountScope;

/**
 * 客户优惠券响应
 * <p>
 * 用于返回客户优惠券详细信息
 * </p>
 */
@Data
@Builder
public class CustomerCouponResponse {

    /**
     * 客户优惠券 ID
     */
    private Long id;

    /**
     * 优惠券 ID
     */
    private Long couponId;

    /**
     * 优惠券名称
     */
    private String couponName;

    /**
     * 计算方式
     */
    private CalculationType calculationType;

    /**
     * 优惠券面值
     */
    private BigDecimal discountValue;

    /**
     * 最大优惠券金额
     */
    @Nullable
    private BigDecimal maxDiscountAmount;

    /**
     * 最低订单金额
     */
    @Nullable
    private BigDecimal minOrderAmount;

    /**
     * 优惠券描述
     */
    @Nullable
    private String description;

    /**
     * 适用范围
     */
    @Nullable
    private DiscountScope scope;

    /**
     * 是否将此优惠券与订单级别的折扣合并使用
     */
    @Nullable
    private Boolean combineWithOrderDiscount;

    /**
     * 是否将此优惠券与其他优惠券合并使用
     */
    @Nullable
    private Boolean combineWithCoupons;

    /**
     * 优惠券状态
     */
    private CustomerCouponStatus status;

    /**
     * 领取时间
     */
    private Instant issuedAt;

    /**
     * 过期时间
     */
    private Instant expiresAt;

    /**
     * 使用时间
     */
    @Nullable
    private Instant usedAt;
}
