package run.halo.app.webhook.repository;

import java.time.Instant;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.webhook.entity.DeliveryStatus;
import run.halo.app.webhook.entity.WebhookDeliveryLog;

/**
 * Repository for WebhookDeliveryLog entities.
 */
@Repository
public interface WebhookDeliveryLogRepository extends R2dbcRepository<WebhookDeliveryLog, Long> {

    /**
     * Find delivery logs by status that are ready for retry.
     *
     * @param status the delivery status
     * @param now    the current time (next retry before this time)
     * @return logs ready for retry
     */
    Flux<WebhookDeliveryLog> findByStatusAndNextRetryAtBefore(DeliveryStatus status, Instant now);

    /**
     * Find delivery logs by status and created before a given time.
     *
     * @param status the delivery status
     * @param before the cutoff time
     * @return matching logs
     */
    Flux<WebhookDeliveryLog> findByStatusAndCreatedAtBefore(DeliveryStatus status, Instant before);

    /**
     * Find delivery logs for a webhook with optional keyword, status, and eventType filters.
     *
     * @param webhookId the webhook ID
     * @param keyword   optional keyword to match in event type or request URL
     * @param status    optional delivery status filter
     * @param eventType optional event type filter
     * @param limit     page size
     * @param offset    page offset
     * @return matching delivery logs ordered by created desc
     */
    @Query("""
        SELECT * FROM webhook_delivery_logs
        WHERE webhook_id = :webhookId
          AND (:keyword IS NULL
               OR LOWER(event_type) LIKE LOWER(CONCAT('%', :keyword, '%'))
               OR LOWER(request_url) LIKE LOWER(CONCAT('%', :keyword, '%')))
          AND (:status IS NULL OR status = :status)
          AND (:eventType IS NULL OR event_type = :eventType)
        ORDER BY created_at DESC
        LIMIT :limit OFFSET :offset
        """)
    Flux<WebhookDeliveryLog> findAllByWebhookIdWithFilters(
        @Param("webhookId") Long webhookId,
        @Nullable @Param("keyword") String keyword,
        @Nullable @Param("status") String status,
        @Nullable @Param("eventType") String eventType,
        @Param("limit") int limit,
        @Param("offset") long offset
    );

    /**
     * Count delivery logs for a webhook with optional keyword, status, and eventType filters.
     *
     * @param webhookId the webhook ID
     * @param keyword   optional keyword to match in event type or request URL
     * @param status    optional delivery status filter
     * @param eventType optional event type filter
     * @return total matching count
     */
    @Query("""
        SELECT COUNT(*) FROM webhook_delivery_logs
        WHERE webhook_id = :webhookId
          AND (:keyword IS NULL
               OR LOWER(event_type) LIKE LOWER(CONCAT('%', :keyword, '%'))
               OR LOWER(request_url) LIKE LOWER(CONCAT('%', :keyword, '%')))
          AND (:status IS NULL OR status = :status)
          AND (:eventType IS NULL OR event_type = :eventType)
        """)
    Mono<Long> countByWebhookIdWithFilters(
        @Param("webhookId") Long webhookId,
        @Nullable @Param("keyword") String keyword,
        @Nullable @Param("status") String status,
        @Nullable @Param("eventType") String eventType
    );
}
