package run.halo.app.ecommerce.delivery;

import lombok.Builder;

import run.halo.app.ecommerce.entity.OrderItem;

/**
 * An order item as a remote CDK server is sent it.
 */
@Builder
public record OrderItemBody(
    Long id,
    Long orderId,
    Long productId,
    Integer quantity,
    String itemTitle,
    String itemImageUrl,
    OrderItem.ProductVariantSnapshot productVariantSnapshot
) {

    public static OrderItemBody from(OrderItem item) {
        return builder()
            .id(item.getId())
            .orderId(item.getOrderId())
            .productId(item.getProductId())
            .quantity(item.getQuantity())
            .itemTitle(item.getItemTitle())
            .itemImageUrl(item.getItemImageUrl())
            .productVariantSnapshot(item.getProductVariantSnapshot())
            .build();
    }
}
