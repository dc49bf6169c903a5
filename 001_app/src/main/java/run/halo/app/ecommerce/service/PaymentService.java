package run.halo.app.ecommerce.service;

import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;

/**
 * Pays orders through their payment methods' gateways.
 */
public interface PaymentService {

    /**
     * Opens a payment session for the customer's unpaid order and starts the payment at the
     * gateway, which is told to notify {@link #handleNotification}.
     */
    Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange);

    /**
     * Answers the gateway's notification about the session's payment, and records what it
     * tells: the payment succeeded (the order is paid) or was closed.
     */
    Mono<ServerResponse> handleNotification(String sessionCode, ServerWebExchange exchange);
}
