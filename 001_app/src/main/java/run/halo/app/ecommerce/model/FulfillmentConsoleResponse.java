package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentLabel;

/**
 * A fulfillment of an order as the admin sees it.
 */
@Builder
public record FulfillmentConsoleResponse(
    Long id,
    Long orderId,
    String type,
    Fulfillment.FulfillmentStatus status,
    List<Long> orderItemIds,
    List<FulfillmentLabel> labels,
    String failureMessage,
    Integer retryCount,
    Instant nextRetryAt,
    Instant processedAt,
    Instant completedAt
) {
}
