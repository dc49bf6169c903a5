package run.halo.app.webhook.model;

/**
 * Response record for a webhook event type.
 *
 * @param type        the event type identifier
 * @param category    the category grouping
 * @param description the human-readable description
 */
public record EventTypeResponse(String type, String category, String description) {
}
