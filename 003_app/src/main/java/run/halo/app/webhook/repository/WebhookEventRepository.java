package run.halo.app.webhook.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.webhook.entity.WebhookEvent;

/**
 * Repository for WebhookEvent entities (many-to-many mapping).
 */
@Repository
public interface WebhookEventRepository extends R2dbcRepository<WebhookEvent, Long> {

    /**
     * Find all event type mappings for a webhook.
     *
     * @param webhookId the webhook ID
     * @return list of event mappings
     */
    Flux<WebhookEvent> findAllByWebhookId(Long webhookId);

    /**
     * Find all webhook mappings for an event type.
     *
     * @param eventType the event type
     * @return list of event mappings
     */
    Flux<WebhookEvent> findAllByEventType(String eventType);

    /**
     * Delete all event mappings for a webhook.
     *
     * @param webhookId the webhook ID
     * @return completion signal
     */
    Mono<Void> deleteAllByWebhookId(Long webhookId);

    /**
     * Delete all mappings for the given event types.
     *
     * @param types the collection of event types to remove
     * @return completion signal
     */
    Mono<Void> deleteAllByEventTypeIn(Collection<String> types);
}
