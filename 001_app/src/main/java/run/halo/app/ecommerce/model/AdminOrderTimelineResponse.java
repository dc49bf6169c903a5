package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;

/**
 * An entry of an order's timeline: what happened to the order, or an admin's note.
 */
@Builder
public record AdminOrderTimelineResponse(
    Long id,
    Long orderId,
    String action,
    String category,
    String fromStatus,
    String toStatus,
    String message,
    Map<String, Object> metadata,
    String operator,
    Instant createdAt
) {
}
