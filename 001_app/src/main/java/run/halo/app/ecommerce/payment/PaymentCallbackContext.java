package run.halo.app.ecommerce.payment;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentSession;

/**
 * The payment session a gateway's notification is about.
 */
public record PaymentCallbackContext(Order order, PaymentMethod method, PaymentSession session) {
}
