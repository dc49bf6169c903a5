package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.Product;

/**
 * A spec of a product in a request: its name and values.
 */
public record SpecDefinitionPayload(String name, List<String> values) {

    /**
     * The spec definitions of the payloads; none for none.
     */
    public static List<Product.SpecDefinition> to(List<SpecDefinitionPayload> payloads) {
        if (payloads == null) {
            return List.of();
        }
        return payloads.stream()
            .map(payload -> new Product.SpecDefinition(payload.name(),
                payload.values() == null ? List.of() : payload.values().stream()
                    .map(Product.SpecDefinitionValue::new)
                    .toList()))
            .toList();
    }
}
