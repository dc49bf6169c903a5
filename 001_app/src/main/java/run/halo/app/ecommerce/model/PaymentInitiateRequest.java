package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.payment.PaymentResponseType;

/**
 * Which payment method to pay an order with, and how the payer wants to pay (a QR code by
 * default).
 */
public record PaymentInitiateRequest(
    @NotNull Long paymentMethodId,
    @Nullable PaymentResponseType responseType
) {
}
