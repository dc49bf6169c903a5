package run.halo.app.webhook.model;

import java.time.Instant;

/**
 * Response record for full webhook delivery log details.
 *
 * @param id              the log identifier
 * @param eventType       the event type
 * @param requestUrl      the target URL
 * @param requestHeaders  the request headers
 * @param requestBody     the request body
 * @param responseStatus  the HTTP response status code
 * @param responseBody    the response body
 * @param responseHeaders the response headers
 * @param durationMs      the delivery duration in milliseconds
 * @param success         whether the delivery was successful
 * @param errorMessage    the error message if the delivery failed
 * @param attemptNumber   the attempt number
 * @param createdAt       the creation timestamp
 * @param deliveryId      the delivery identifier
 * @param parentLogId     the parent log ID if this is a redelivery
 * @param status          the delivery status
 * @param nextRetryAt     the next retry timestamp
 */
public record WebhookDeliveryLogResponse(
    Long id,
    String eventType,
    String requestUrl,
    String requestHeaders,
    String requestBody,
    Integer responseStatus,
    String responseBody,
    String responseHeaders,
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
