package run.halo.app.webhook.model;

/**
 * Response for a webhook test event delivery.
 *
 * @param logId      the delivery log ID
 * @param deliveryId the delivery ID
 */
public record WebhookTestResponse(Long logId, String deliveryId) {
}
