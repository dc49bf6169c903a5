package run.halo.app.ecommerce.delivery;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * An order as a remote CDK server is sent it.
 */
@Builder
public record OrderBody(
    Long id,
    String orderCode,
    BigDecimal totalAmount,
    Order.OrderStatus status,
    Order.OrderPaymentStatus paymentStatus,
    Order.OrderFulfillmentStatus fulfillmentStatus,
    Order.RefundStatus refundStatus,
    String customerNotes,
    Instant createdAt
) {

    public static OrderBody from(Order order) {
        return builder()
            .id(order.getId())
            .orderCode(order.getOrderCode())
            .totalAmount(order.getTotalAmount())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .createdAt(order.getCreatedAt())
            .build();
    }
}
