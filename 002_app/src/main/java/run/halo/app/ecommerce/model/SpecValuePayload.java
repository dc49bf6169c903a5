package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * The value a variant takes for one spec, in a request.
 */
public record SpecValuePayload(String name, String value) {

    public static List<ProductVariant.SpecValue> to(List<SpecValuePayload> payloads) {
        return payloads.stream()
            .map(payload -> new ProductVariant.SpecValue(payload.name(), payload.value()))
            .toList();
    }
}
