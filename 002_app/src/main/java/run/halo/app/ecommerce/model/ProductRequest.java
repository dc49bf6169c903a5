/*
 * Product payload with top-level fields, spec definitions, images and a list of nested variant
 * payloads, each carrying price, inventory, shipping and dimension fields.
 */
package run.halo.app.ecommerce.model;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * The handle must start and end with a letter or digit from any script, with underscores and
 * hyphens allowed only inside: "a-b" passes, "-ab" and "ab_" fail, and a single "a" passes through
 * the optional group; a null handle passes both constraints.
 */
public record ProductRequest(
    @Pattern(regexp = "^[\\p{L}\\p{N}](?:[\\p{L}\\p{N}_\\-]*[\\p{L}\\p{N}])?$",
        message = "Handle can only contain letters, Unicode characters, numbers, underscores,"
            + " and hyphens, and start and end with letters or numbers.")
    @Size(max = 100)
    String handle,
    @Schema(requiredMode = REQUIRED)
    String title,
    String description,
    @Schema(requiredMode = REQUIRED)
    Product.ProductType productType,
    List<SpecDefinitionPayload> specDefinition,
    Long categoryId,
    @Schema(requiredMode = REQUIRED)
    Product.ProductStatus status,
    String externalLinkUrl,
    String externalLinkButtonText,
    String content,
    List<String> images,
    List<ProductVariantPayload> productVariants
) {

    /**
     * The explicit schema name gives this nested record its own name in the spec; only price is
     * marked required here, so id and the other fields may be omitted.
     */
    @Schema(name = "ProductRequestProductVariant")
    public record ProductVariantPayload(
        Long id,
        List<SpecValuePayload> specValues,
        @Schema(requiredMode = REQUIRED)
        BigDecimal price,
        BigDecimal originalPrice,
        ProductVariant.PricingType pricingType,
        Boolean trackInventory,
        Integer stock,
        String skuCode,
        String barcode,
        Long shippingProfileId,
        Boolean shippingRequired,
        Integer weightG,
        Integer lengthMm,
        Integer widthMm,
        Integer heightMm,
        String imageUrl,
        ProductVariant.ProductVariantStatus status) {
    }
}
