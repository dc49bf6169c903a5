package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.ProductCategory;

/**
 * A product category, with its children when shown as a tree.
 */
@Builder(toBuilder = true)
public record ProductCategoryResponse(
    Long id,
    String name,
    String slug,
    Long parentId,
    List<ProductCategoryResponse> children) {

    public static ProductCategoryResponse from(ProductCategory category) {
        return ProductCategoryResponse.builder()
            .id(category.getId())
            .name(category.getName())
            .slug(category.getSlug())
            .parentId(category.getParentId())
            .children(List.of())
            .build();
    }
}
