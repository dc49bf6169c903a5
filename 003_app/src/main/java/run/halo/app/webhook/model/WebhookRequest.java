package run.halo.app.webhook.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

/**
 * Request record for creating or updating a webhook configuration.
 *
 * @param name       the webhook display name
 * @param url        the target URL
 * @param secret     the signing secret (optional)
 * @param enabled    whether this webhook is active
 * @param eventTypes list of subscribed event types
 */
public record WebhookRequest(
    @NotBlank String name,
    @NotBlank String url,
    String secret,
    boolean enabled,
    @NotEmpty List<String> eventTypes
) {
}
