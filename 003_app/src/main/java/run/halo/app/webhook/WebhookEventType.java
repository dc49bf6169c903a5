package run.halo.app.webhook;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The shop events a webhook can subscribe to.
 */
@Getter
@RequiredArgsConstructor
public enum WebhookEventType {

    ORDER_CREATED("order", "An order was placed."),
    ORDER_PAID("order", "An order was paid."),
    ORDER_CANCELLED("order", "An order was cancelled."),
    PAYMENT_FAILED("payment", "A payment of an order failed."),
    PAYMENT_CANCELLED("payment", "A payment of an order was cancelled."),
    FULFILLMENT_SHIPPED("fulfillment", "A fulfillment was shipped."),
    FULFILLMENT_COMPLETED("fulfillment", "A fulfillment was completed.");

    private final String category;

    private final String description;
}
