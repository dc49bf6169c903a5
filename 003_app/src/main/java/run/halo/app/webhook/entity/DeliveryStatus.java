package run.halo.app.webhook.entity;

/**
 * Delivery status for webhook delivery records.
 */
public enum DeliveryStatus {
    /**
     * Delivery is pending.
     */
    PENDING,

    /**
     * Delivery is scheduled for retry.
     */
    RETRYING,

    /**
     * Delivery was successful.
     */
    DELIVERED,

    /**
     * Delivery failed.
     */
    FAILED
}
