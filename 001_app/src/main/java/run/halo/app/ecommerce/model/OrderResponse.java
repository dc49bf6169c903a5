package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * An order as its customer sees it.
 */
@Builder
public record OrderResponse(
    String orderCode,
    BigDecimal totalAmount,
    BigDecimal subtotalAmount,
    BigDecimal shippingAmount,
    BigDecimal payableAmount,
    BigDecimal paidAmount,
    Order.OrderStatus status,
    Order.OrderPaymentStatus paymentStatus,
    Order.OrderFulfillmentStatus fulfillmentStatus,
    Order.RefundStatus refundStatus,
    String customerNotes,
    Order.OrderShippingAddress shippingAddress,
    List<OrderItemResponse> items,
    Instant paidAt,
    Instant expireAt,
    Instant createdAt,
    Instant updatedAt,
    String discountCode,
    String discountName,
    BigDecimal discountAmount,
    BigDecimal couponDiscountAmount,
    List<CouponDetail> appliedCoupons
) {
}
