package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.payment.PaymentMethodProvider;

/**
 * A payment of an order as its customer sees it.
 */
@Builder
public record PaymentSessionUcResponse(
    String sessionCode,
    String orderCode,
    PaymentProvider provider,
    String providerName,
    String iconUrl,
    BigDecimal amount,
    PaymentSession.PaymentSessionStatus status,
    Instant paidAt,
    Instant expireAt
) {

    public static PaymentSessionUcResponse from(Order order, PaymentSession session,
        PaymentMethod method, @Nullable PaymentMethodProvider provider) {
        return builder()
            .sessionCode(session.getSessionCode())
            .orderCode(order.getOrderCode())
            .provider(method.getProvider())
            .providerName(provider != null ? provider.getDisplayName() : null)
            .iconUrl(provider != null ? provider.getIconUrl() : null)
            .amount(session.getAmount())
            .status(session.getStatus())
            .paidAt(session.getPaidAt())
            .expireAt(session.getExpireAt())
            .build();
    }
}
