package run.halo.app.ecommerce.entity;

/**
 * How a discount is computed: a percentage or a fixed amount.
 */
public enum CalculationType {
    PERCENTAGE,
    AMOUNT
}
