package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * A variant of a product as the console and the storefront show it.
 */
@Builder
public record ProductVariantResponse(
    Long id,
    Long productId,
    List<ProductVariant.SpecValue> specValues,
    BigDecimal price,
    BigDecimal originalPrice,
    ProductVariant.PricingType pricingType,
    Boolean trackInventory,
    int stock,
    String skuCode,
    String barcode,
    Boolean shippingRequired,
    Integer weightG,
    Integer lengthMm,
    Integer widthMm,
    Integer heightMm,
    String imageUrl,
    ProductVariant.ProductVariantStatus status) {

    public static ProductVariantResponse toResponse(ProductVariant variant) {
        return ProductVariantResponse.builder()
            .id(variant.getId())
            .productId(variant.getProductId())
            .specValues(variant.getSpecValues() != null ? variant.getSpecValues().getData() : null)
            .price(variant.getPrice())
            .originalPrice(variant.getOriginalPrice())
            .pricingType(variant.getPricingType())
            .trackInventory(variant.getTrackInventory())
            .stock(variant.getStock())
            .skuCode(variant.getSkuCode())
            .barcode(variant.getBarcode())
            .shippingRequired(variant.getIsShippingRequired())
            .weightG(variant.getWeightG())
            .lengthMm(variant.getLengthMm())
            .widthMm(variant.getWidthMm())
            .heightMm(variant.getHeightMm())
            .imageUrl(variant.getImageUrl())
            .status(variant.getStatus())
            .build();
    }
}
