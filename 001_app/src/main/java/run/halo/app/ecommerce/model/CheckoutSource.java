package run.halo.app.ecommerce.model;

/**
 * Where a checkout was started from: buying from a product page, or the cart.
 */
public enum CheckoutSource {
    BUY_NOW,
    CART
}
