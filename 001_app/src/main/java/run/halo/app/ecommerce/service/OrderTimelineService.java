package run.halo.app.ecommerce.service;

import java.util.Map;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;

/**
 * The timeline of each order: what happened to it, and the admins' notes.
 */
public interface OrderTimelineService {

    Flux<AdminOrderTimelineResponse> listByOrderId(Long orderId);

    Mono<AdminOrderTimelineResponse> addAdminNote(Long orderId, OrderTimelineNoteRequest request);

    /**
     * Records an event of the order.
     *
     * @param operator who did it; without one, the signed-in user, else nobody (the system)
     */
    Mono<Void> recordEvent(Long orderId, String action, String category,
        @Nullable String fromStatus, @Nullable String toStatus, String message,
        @Nullable Map<String, Object> metadata, @Nullable String operator);
}
