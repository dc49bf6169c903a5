package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;

import lombok.Builder;

import run.halo.app.ecommerce.entity.OrderItem;

/// 订单商品明细.
@Builder
@Schema(description = "管理员订单商品明细")
public record AdminOrderItemResponse(
    @Schema(description = "订单商品 ID") Long id,
    @Schema(description = "Product variant ID") Long productVariantId,
    @Schema(description = "商品 ID") Long productId,
    @Schema(description = "购买数量") Integer quantity,
    @Schema(description = "已退款数量") Integer refundedQuantity,
    @Schema(description = "已履约数量") Integer fulfilledQuantity,
    @Schema(description = "单价") BigDecimal unitPrice,
    @Schema(description = "小计") BigDecimal subtotal,
    @Schema(description = "分摊折扣金额") BigDecimal discountAmount,
    @Schema(description = "商品标题") String itemTitle,
    @Schema(description = "商品主图 URL") String itemImageUrl,
    @Schema(description = "Product variant 快照") OrderItem.ProductVariantSnapshot productVariantSnapshot
) {
}
