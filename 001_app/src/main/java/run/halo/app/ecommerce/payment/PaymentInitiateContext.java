package run.halo.app.ecommerce.payment;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;

/**
 * What a gateway needs to start a payment: the amount of the order, and where the gateway
 * notifies the shop of the result.
 */
public record PaymentInitiateContext(
    PaymentMethod method,
    Order order,
    BigDecimal amount,
    String description,
    String notifyUrl,
    PaymentResponseType preferredResponseType
) {
}
