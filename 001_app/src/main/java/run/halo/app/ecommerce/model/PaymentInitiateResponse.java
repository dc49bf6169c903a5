package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.payment.PaymentInitiatePayload;

/**
 * A started payment: its session and what the gateway handed back to pay with.
 */
@Builder
public record PaymentInitiateResponse(
    String sessionCode,
    BigDecimal amount,
    Instant expireAt,
    PaymentInitiatePayload payment
) {
}
