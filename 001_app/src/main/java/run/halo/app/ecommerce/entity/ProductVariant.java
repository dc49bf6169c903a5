package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SpecValues;


/**
 * A purchasable variant of a product: price, stock and its value of each spec.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "product_variants")
public class ProductVariant {

    @Id
    private Long id;

    private Long productId;

    private SpecValues specValues;

    private BigDecimal price;

    private BigDecimal originalPrice;

    private PricingType pricingType;

    private Boolean trackInventory;

    private int stock;

    private String skuCode;

    private String barcode;

    private Boolean isShippingRequired;

    private Integer weightG;

    private Integer lengthMm;

    private Integer widthMm;

    private Integer heightMm;

    private String imageUrl;

    private ProductVariantStatus status;

    public enum PricingType {
        FIXED,
        INQUIRY
    }

    public enum ProductVariantStatus {
        DRAFT,
        PUBLISHED,
        ARCHIVED
    }

    /**
     * The value this variant takes for one spec of its product.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecValue {

        private String name;

        private String value;
    }
}
