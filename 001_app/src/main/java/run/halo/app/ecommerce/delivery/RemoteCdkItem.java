package run.halo.app.ecommerce.delivery;

/**
 * A CDK code a remote server hands out; it covers {@code capacity} units (one when absent).
 */
public record RemoteCdkItem(String code, String secret, Integer capacity) {
}
