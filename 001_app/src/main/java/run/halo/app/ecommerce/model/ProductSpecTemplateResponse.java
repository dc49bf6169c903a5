/*
 * Immutable response record for a spec template, built through Lombok's builder, carrying its spec
 * values and timestamps.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Product;

@Builder
public record ProductSpecTemplateResponse(
    Long id,
    String name,
    List<Product.SpecDefinitionValue> values,
    Instant createdAt,
    Instant updatedAt) {
}
