package run.halo.app.ecommerce.model;

/**
 * The order a checkout made.
 */
public record OrderCreateResponse(OrderResponse order) {
}
