/*
 * Converts an order entity and its line items into the response models returned to shoppers and to
 * administrators. The shorter overloads of each public method pass null for the discount, coupon
 * amount and coupon list, and the longest overload builds the response. Each order item is mapped
 * by the matching per-item method, so item responses appear in the iteration order of the supplied
 * collection. Discount and coupon values come from the caller rather than from the entity, except
 * the admin discount amount, which is read from the order itself.
 */
package run.halo.app.ecommerce.service.mapper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.AdminOrderItemResponse;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CouponDetail;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.DiscountResponse;
import run.halo.app.ecommerce.model.OrderItemResponse;
import run.halo.app.ecommerce.model.OrderResponse;

/**
 * Maps order entities to response models.
 */
public final class OrderViewMapper {

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private OrderViewMapper() {
    }

    /**
     * Shorthand for an order with no discount or coupon data; all five discount and coupon fields
     * of the result are null.
     */
    public static OrderResponse toUserOrderResponse(Order order, Collection<OrderItem> orderItems) {
        return toUserOrderResponse(order, orderItems, null, null, null);
    }

    /**
     * Same as the full overload but with no coupon data, so couponDiscountAmount and
     * appliedCoupons stay null.
     */
    public static OrderResponse toUserOrderResponse(Order order,
        Collection<OrderItem> orderItems,
        @Nullable DiscountResponse discount) {
        return toUserOrderResponse(order, orderItems, discount, null, null);
    }

    /**
     * Builds the shopper view, which carries no order id or customer id; discountAmount here is
     * the calculated amount on the supplied DiscountResponse, not the amount stored on the order.
     */
    public static OrderResponse toUserOrderResponse(Order order,
        Collection<OrderItem> orderItems,
        @Nullable DiscountResponse discount,
        @Nullable BigDecimal couponDiscountAmount,
        @Nullable List<CouponDetail> appliedCoupons) {
        // An empty collection yields an empty item list, not null; Stream.toList returns an
        // unmodifiable list.
        var itemResponses = orderItems.stream()
            .map(OrderViewMapper::toUserOrderItemResponse)
            .toList();

        return OrderResponse.builder()
            .orderCode(order.getOrderCode())
            .totalAmount(order.getTotalAmount())
            .subtotalAmount(order.getSubtotalAmount())
            .shippingAmount(order.getShippingAmount())
            .payableAmount(order.getPayableAmount())
            .paidAmount(order.getPaidAmount())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .shippingAddress(order.getShippingAddress())
            .items(itemResponses)
            .paidAt(order.getPaidAt())
            .expireAt(order.getExpireAt())
            .createdAt(order.getCreatedAt())
            .updatedAt(order.getUpdatedAt())
            .discountCode(discount != null ? discount.getCode() : null)
            .discountName(discount != null ? discount.getName() : null)
            .discountAmount(discount != null ? discount.getCalculatedDiscountAmount() : null)
            .couponDiscountAmount(couponDiscountAmount)
            .appliedCoupons(appliedCoupons)
            .build();
    }

    /**
     * Admin view with customer details only; discount and coupon fields are left null.
     */
    public static AdminOrderResponse toAdminOrderResponse(Order order,
        Collection<OrderItem> orderItems,
        @Nullable CustomerResponse customerResponse) {
        return toAdminOrderResponse(order, orderItems, customerResponse, null, null, null);
    }

    /**
     * Adds discount code and name but no coupon data.
     */
    public static AdminOrderResponse toAdminOrderResponse(Order order,
        Collection<OrderItem> orderItems,
        @Nullable CustomerResponse customerResponse,
        @Nullable DiscountResponse discount) {
        return toAdminOrderResponse(order, orderItems, customerResponse, discount, null, null);
    }

    /**
     * Builds the admin view, which also exposes the order id, customer id and an optional nested
     * customer response.
     */
    public static AdminOrderResponse toAdminOrderResponse(Order order,
        Collection<OrderItem> orderItems,
        @Nullable CustomerResponse customerResponse,
        @Nullable DiscountResponse discount,
        @Nullable BigDecimal couponDiscountAmount,
        @Nullable List<CouponDetail> appliedCoupons) {
        var itemResponses = orderItems.stream()
            .map(OrderViewMapper::toAdminOrderItemResponse)
            .toList();

        return AdminOrderResponse.builder()
            .id(order.getId())
            .orderCode(order.getOrderCode())
            .customerId(order.getCustomerId())
            .totalAmount(order.getTotalAmount())
            .subtotalAmount(order.getSubtotalAmount())
            .discountAmount(order.getDiscountAmount())
            .shippingAmount(order.getShippingAmount())
            .payableAmount(order.getPayableAmount())
            .paidAmount(order.getPaidAmount())
            .status(order.getStatus())
            .paymentStatus(order.getPaymentStatus())
            .fulfillmentStatus(order.getFulfillmentStatus())
            .refundStatus(order.getRefundStatus())
            .customerNotes(order.getCustomerNotes())
            .shippingAddress(order.getShippingAddress())
            .items(itemResponses)
            .customer(customerResponse)
            .discountCode(discount != null ? discount.getCode() : null)
            .discountName(discount != null ? discount.getName() : null)
            .couponDiscountAmount(couponDiscountAmount)
            .appliedCoupons(appliedCoupons)
            .paidAt(order.getPaidAt())
            .expireAt(order.getExpireAt())
            .createdAt(order.getCreatedAt())
            .updatedAt(order.getUpdatedAt())
            .build();
    }

    /**
     * Package-private rather than private, so other classes in this package can map single items
     * to the shopper shape.
     */
    static OrderItemResponse toUserOrderItemResponse(OrderItem item) {
        return OrderItemResponse.builder()
            .productVariantId(item.getProductVariantId())
            .productId(item.getProductId())
            .quantity(item.getQuantity())
            .refundedQuantity(item.getRefundedQuantity())
            .fulfilledQuantity(item.getFulfilledQuantity())
            .unitPrice(item.getUnitPrice())
            .subtotal(item.getSubtotal())
            .discountAmount(item.getDiscountAmount())
            .itemTitle(item.getItemTitle())
            .itemImageUrl(item.getItemImageUrl())
            .productVariantSnapshot(item.getProductVariantSnapshot())
            .build();
    }

    /**
     * Same fields as the shopper item plus the item id, which only administrators see.
     */
    private static AdminOrderItemResponse toAdminOrderItemResponse(OrderItem item) {
        return AdminOrderItemResponse.builder()
            .id(item.getId())
            .productVariantId(item.getProductVariantId())
            .productId(item.getProductId())
            .quantity(item.getQuantity())
            .fulfilledQuantity(item.getFulfilledQuantity())
            .refundedQuantity(item.getRefundedQuantity())
            .unitPrice(item.getUnitPrice())
            .subtotal(item.getSubtotal())
            .discountAmount(item.getDiscountAmount())
            .itemTitle(item.getItemTitle())
            .itemImageUrl(item.getItemImageUrl())
            .productVariantSnapshot(item.getProductVariantSnapshot())
            .build();
    }
}
