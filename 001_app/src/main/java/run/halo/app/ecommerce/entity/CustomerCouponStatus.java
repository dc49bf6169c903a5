package run.halo.app.ecommerce.entity;

/**
 * The state of a coupon a customer holds.
 */
public enum CustomerCouponStatus {
    AVAILABLE,
    USED
}
