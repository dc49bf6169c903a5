package run.halo.app.ecommerce.entity;

/**
 * What a discount applies to: the whole subtotal or the qualifying items only.
 */
public enum DiscountScope {
    SUBTOTAL,
    QUALIFYING_ITEMS
}
