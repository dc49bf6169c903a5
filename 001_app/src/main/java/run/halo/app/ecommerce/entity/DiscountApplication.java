package run.halo.app.ecommerce.entity;

/**
 * How a discount is applied: by its code or automatically.
 */
public enum DiscountApplication {
    CODE,
    AUTOMATIC
}
