package run.halo.app.ecommerce.entity;

/**
 * Where a payment is made.
 */
public enum PaymentScene {
    PC_WEB,
    MINI_PROGRAM
}
