package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.Builder;

/**
 * A checkout as the customer sees it.
 */
@Builder
public record CheckoutContextResponse(
    String id,
    List<CheckoutItemResponse> items,
    Boolean isShippingRequired,
    CheckoutSource source,
    Long selectedAddressId,
    UserAddressUpsertRequest userAddress,
    CalculateResult calculateResult
) {
}
