package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;

/**
 * The payment sessions of the orders: each is one attempt to pay an order.
 */
public interface PaymentSessionService {

    Mono<PaymentSessionUcResponse> getPaymentSessionByCode(String sessionCode, Long customerId);

    Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId);

    /**
     * The customer's successful or authorized payments of the order.
     */
    Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId);

    Mono<PaymentSession> cancelPaymentSession(String sessionCode);

    Mono<PaymentSession> updateSessionStatus(String sessionCode,
        PaymentSession.PaymentSessionStatus status);

    /**
     * Marks the session of the gateway's trade successful and its order paid.
     */
    Mono<PaymentSession> handlePaymentSuccess(String gatewayTradeNo);

    /**
     * Expires the pending sessions past their time.
     *
     * @return how many were expired
     */
    Mono<Long> cleanExpiredSessions();
}
