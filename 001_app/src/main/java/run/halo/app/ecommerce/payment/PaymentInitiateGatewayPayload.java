package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * The gateway-specific part of a started payment.
 */
@Builder
public record PaymentInitiateGatewayPayload(PaymentInitiateWechatPayPayload wechatPay) {
}
