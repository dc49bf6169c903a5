/*
 * Declares the admin-side order operations: lookup by id, filtered paging, marking an order paid,
 * cancelling, deleting and creating orders. Each returns a Mono so callers compose them
 * reactively, and the Void results signal only completion or error.
 */
package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;

/**
 * Admin Order Service interface.
 */
public interface AdminOrderService {

    Mono<AdminOrderResponse> getOrderById(Long orderId);

    Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable);

    Mono<Void> markOrderAsPaid(Long orderId);

    Mono<Void> cancelOrder(Long orderId);

    Mono<Void> deleteOrder(Long orderId);

    Mono<AdminOrderResponse> createOrder(AdminOrderCreateRequest request);

}
