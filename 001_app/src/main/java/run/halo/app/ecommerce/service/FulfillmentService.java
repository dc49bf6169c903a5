package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;

/**
 * The fulfillments of the orders.
 */
public interface FulfillmentService {

    Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId);

    /**
     * Fulfills items of a paid order: a virtual fulfillment is queued for delivery, a shipping
     * one is complete with its label.
     */
    Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId, FulfillmentRequest request);

    Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId);

    /**
     * The failed fulfillments due for another try, with fewer than {@code maxRetryCount} tries.
     */
    Flux<Long> findRetryableFulfillments(int maxRetryCount);

    /**
     * The items of the fulfillment are fulfilled in full, and the order's state follows.
     */
    Mono<Void> markItemsFulfilled(Fulfillment fulfillment);
}
