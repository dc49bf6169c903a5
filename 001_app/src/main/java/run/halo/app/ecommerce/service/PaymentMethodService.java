package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentMethodResponse;

/**
 * The payment methods offered to customers: those whose gateway the shop has and that can be
 * used from where the request comes from.
 */
public interface PaymentMethodService {

    Flux<PaymentMethodResponse> listBySalesChannelPublic(Long salesChannelId,
        ServerWebExchange exchange);

    /**
     * The methods the customer's order can be paid with.
     */
    Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange);
}
