package run.halo.app.ecommerce.entity;

/**
 * The payment gateways the shop can use.
 */
public enum PaymentProvider {
    WECHAT_PAY
}
