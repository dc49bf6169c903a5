package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * A product as the console and the storefront show it; the detail adds its content, images and
 * variants.
 */
@Builder(toBuilder = true)
public record ProductResponse(
    Long id,
    String handle,
    String title,
    String description,
    String coverImageUrl,
    Product.ProductType productType,
    List<Product.SpecDefinition> specDefinition,
    Long categoryId,
    Product.ProductStatus status,
    BigDecimal minPrice,
    BigDecimal maxPrice,
    BigDecimal minOriginalPrice,
    BigDecimal maxOriginalPrice,
    String externalLinkUrl,
    String externalLinkButtonText,
    Instant createdAt,
    Instant updatedAt,
    @Nullable String content,
    @Nullable List<String> images,
    @Nullable List<ProductVariantResponse> productVariants) {

    public static ProductResponse mapProduct(Product product) {
        return ProductResponse.builder()
            .id(product.getId())
            .handle(product.getHandle())
            .title(product.getTitle())
            .description(product.getDescription())
            .coverImageUrl(product.getCoverImageUrl())
            .productType(product.getProductType())
            .specDefinition(product.getSpecDefinition() != null
                ? product.getSpecDefinition().getData() : null)
            .categoryId(product.getCategoryId())
            .status(product.getStatus())
            .minPrice(product.getMinPrice())
            .maxPrice(product.getMaxPrice())
            .minOriginalPrice(product.getMinOriginalPrice())
            .maxOriginalPrice(product.getMaxOriginalPrice())
            .externalLinkUrl(product.getExternalLinkUrl())
            .externalLinkButtonText(product.getExternalLinkButtonText())
            .createdAt(product.getCreatedAt())
            .updatedAt(product.getUpdatedAt())
            .build();
    }

    public static ProductResponse mapProduct(Product product,
        @Nullable ProductDescription description, List<ProductImage> images,
        List<ProductVariant> variants) {
        return mapProduct(product).toBuilder()
            .content(description != null ? description.getContent() : null)
            .images(images.stream().map(ProductImage::getImageUrl).toList())
            .productVariants(variants.stream().map(ProductVariantResponse::toResponse).toList())
            .build();
    }
}
