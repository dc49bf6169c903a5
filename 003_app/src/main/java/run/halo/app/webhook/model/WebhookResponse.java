package run.halo.app.webhook.model;

import java.time.Instant;
import java.util.List;

/**
 * Response record for a webhook configuration (secret redacted).
 *
 * @param id         the webhook identifier
 * @param name       the webhook display name
 * @param url        the target URL
 * @param enabled    whether this webhook is active
 * @param secretSet  whether a secret is set
 * @param eventTypes list of subscribed event types
 * @param createdAt  the creation timestamp
 * @param updatedAt  the last update timestamp
 */
public record WebhookResponse(
    Long id,
    String name,
    String url,
    boolean enabled,
    boolean secretSet,
    List<String> eventTypes,
    Instant createdAt,
    Instant updatedAt
) {
}
