package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * A line of an order: the variant bought, its price and a snapshot of the variant.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "order_items")
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productVariantId;

    private Long productId;

    private Integer quantity;

    private Integer refundedQuantity;

    private Integer fulfilledQuantity;

    private BigDecimal unitPrice;

    private BigDecimal subtotal;

    private BigDecimal discountAmount;

    private String itemTitle;

    private String itemImageUrl;

    private ProductVariantSnapshot productVariantSnapshot;

    /**
     * The variant as it was when the order was made, kept as JSON.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductVariantSnapshot {

        private Long productVariantId;

        private String skuCode;

        private String barcode;

        private String imageUrl;

        private List<ProductVariant.SpecValue> specValues;

        private Boolean shippingRequired;

        private Integer weightG;

        private Integer lengthMm;

        private Integer widthMm;

        private Integer heightMm;
    }
}
