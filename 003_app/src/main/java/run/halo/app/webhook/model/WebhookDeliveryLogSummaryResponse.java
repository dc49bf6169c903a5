package run.halo.app.webhook.model;

import java.time.Instant;

/**
 * Summary response for a webhook delivery log (list view, no body/header fields).
 *
 * @param id             the log identifier
 * @param eventType      the event type
 * @param requestUrl     the target URL
 * @param responseStatus the HTTP response status code
 * @param durationMs     the delivery duration in milliseconds
 * @param success        whether the delivery was successful
 * @param errorMessage   the error message if the delivery failed
 * @param attemptNumber  the attempt number
 * @param createdAt      the creation timestamp
 * @param deliveryId     the delivery identifier
 * @param parentLogId    the parent log ID if this is a redelivery
 * @param status         the delivery status
 * @param nextRetryAt    the next retry timestamp
 */
public record WebhookDeliveryLogSummaryResponse(
    Long id,
    String eventType,
    String requestUrl,
    Integer responseStatus,
    int durationMs,
    boolean success,
    String errorMessage,
    int attemptNumber,
    Instant createdAt,
    String deliveryId,
    Long parentLogId,
    String status,
    Instant nextRetryAt
) {
}
