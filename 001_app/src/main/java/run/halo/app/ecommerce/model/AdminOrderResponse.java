package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;

/**
 * 管理员订单详情响应
 */
@Schema(description = "管理员订单详情响应")
@Builder
public record AdminOrderResponse(
    @Schema(description = "订单 ID") Long id,
    @Schema(description = "订单编号") String orderCode,
    @Schema(description = "买家 ID") Long customerId,
    @Schema(description = "订单总金额") BigDecimal totalAmount,
    @Schema(description = "商品小计") BigDecimal subtotalAmount,
    @Schema(description = "折扣金额") BigDecimal discountAmount,
    @Schema(description = "运费金额") BigDecimal shippingAmount,
    @Schema(description = "应付金额") BigDecimal payableAmount,
    @Schema(description = "实付金额") @Nullable BigDecimal paidAmount,
    Order.OrderStatus status,
    @Schema(description = "支付状态") Order.OrderPaymentStatus paymentStatus,
    @Schema(description = "履约状态") Order.OrderFulfillmentStatus fulfillmentStatus,
    @Schema(description = "退款状态") Order.RefundStatus refundStatus,
    @Schema(description = "买家备注") String customerNotes,
    @Schema(description = "收货地址") Order.OrderShippingAddress shippingAddress,
    @Schema(description = "订单明细") List<AdminOrderItemResponse> items,
    @Schema(description = "买家信息") @Nullable CustomerResponse customer,
    @Schema(description = "优惠券代码") @Nullable String discountCode,
    @Schema(description = "优惠券名称") @Nullable String discountName,
    @Schema(description = "优惠券合计金额") @Nullable BigDecimal couponDiscountAmount,
    @Schema(description = "已使用的优惠券列表") @Nullable List<CouponDetail> appliedCoupons,
    @Schema(description = "支付时间") Instant paidAt,
    @Schema(description = "过期时间") Instant expireAt,
    @Schema(description = "创建时间") Instant createdAt,
    @Schema(description = "更新时间") Instant updatedAt
) {
}
