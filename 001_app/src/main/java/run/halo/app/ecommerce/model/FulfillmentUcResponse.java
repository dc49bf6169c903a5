package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Fulfillment;

/**
 * A fulfillment of an order as its customer sees it; the ids of its items lead to their CDK
 * codes.
 */
@Builder
public record FulfillmentUcResponse(
    Long id,
    String type,
    Fulfillment.FulfillmentStatus status,
    List<Item> items,
    List<Label> labels,
    Instant completedAt
) {

    /**
     * An order item the fulfillment delivers.
     */
    public record Item(Long orderItemId, String itemTitle, Integer quantity) {
    }

    /**
     * A shipping label.
     */
    public record Label(String carrier, String trackingNumber, String trackingUrl) {
    }
}
