package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * How an admin fulfills (part of) an order: virtually (CDK codes and the like, delivered by the
 * fulfillment queue) or by shipping it with a tracking label. Without item ids the fulfillment
 * takes every item of the order.
 */
public record FulfillmentRequest(
    @NotNull Method method,
    @Nullable List<Long> orderItemIds,
    @Nullable @Size(max = 255) String carrier,
    @Nullable @Size(max = 255) String trackingNumber,
    @Nullable @Size(max = 1024) String trackingUrl
) {

    /**
     * The ways of fulfilling.
     */
    public enum Method {
        VIRTUAL,
        SHIPPING
    }
}
