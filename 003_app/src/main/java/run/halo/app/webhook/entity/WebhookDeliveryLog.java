package run.halo.app.webhook.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * One attempt to deliver an event to a webhook: the request, the response and its
 * {@link DeliveryStatus}. The attempts of one delivery share its deliveryId; a retry or a
 * redelivery points at the log it follows with parentLogId.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Table("webhook_delivery_logs")
public class WebhookDeliveryLog {

    @Id
    private Long id;

    private Long webhookId;

    private String eventType;

    private String requestUrl;

    private String requestHeaders;

    private String requestBody;

    private Integer responseStatus;

    private String responseBody;

    private String responseHeaders;

    private int durationMs;

    private Boolean success;

    private String errorMessage;

    private int attemptNumber;

    private Instant createdAt;

    private String deliveryId;

    private Long parentLogId;

    private String status;

    private Instant nextRetryAt;
}
