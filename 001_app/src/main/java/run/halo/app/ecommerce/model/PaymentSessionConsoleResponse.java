package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * A payment session of an order as the admin sees it.
 */
@Builder
public record PaymentSessionConsoleResponse(
    String sessionCode,
    Long orderId,
    Long paymentMethodId,
    PaymentProvider provider,
    String providerName,
    BigDecimal amount,
    PaymentSession.PaymentSessionStatus status,
    String gatewayTradeNo,
    Instant paidAt,
    Instant expireAt,
    Instant updatedAt
) {

    public static PaymentSessionConsoleResponse from(PaymentSession session,
        PaymentMethod method, @Nullable PaymentMethodProvider provider) {
        return builder()
            .sessionCode(session.getSessionCode())
            .orderId(session.getOrderId())
            .paymentMethodId(method.getId())
            .provider(method.getProvider())
            .providerName(provider != null ? provider.getDisplayName() : null)
            .amount(session.getAmount())
            .status(session.getStatus())
            .gatewayTradeNo(session.getGatewayTradeNo())
            .paidAt(session.getPaidAt())
            .expireAt(session.getExpireAt())
            .updatedAt(session.getUpdatedAt())
            .build();
    }
}
