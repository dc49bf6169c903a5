package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * What a gateway answers when a payment is started.
 */
@Builder
public record PaymentInitiatePayload(
    boolean success,
    PaymentResponseType responseType,
    PaymentInitiateGatewayPayload payload
) {
}
