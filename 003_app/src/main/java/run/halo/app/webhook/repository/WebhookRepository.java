package run.halo.app.webhook.repository;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.webhook.entity.Webhook;

/**
 * Repository for Webhook entities.
 */
@Repository
public interface WebhookRepository extends R2dbcRepository<Webhook, Long> {

    /**
     * Find webhooks by keyword and enabled filter.
     *
     * @param keyword keyword to match name or URL
     * @param enabled enabled status filter
     * @param limit   maximum number of results
     * @param offset  page offset
     * @return list of matching webhooks
     */
    @Query("""
        SELECT * FROM webhooks
        WHERE (:keyword IS NULL
               OR LOWER(name) LIKE LOWER(CONCAT('%', :keyword, '%'))
               OR LOWER(url) LIKE LOWER(CONCAT('%', :keyword, '%')))
          AND (:enabled IS NULL OR enabled = :enabled)
        ORDER BY created_at DESC
        LIMIT :limit OFFSET :offset
        """)
    Flux<Webhook> findAllByKeywordAndEnabled(
        @Nullable @Param("keyword") String keyword,
        @Nullable @Param("enabled") Boolean enabled,
        @Param("limit") int limit,
        @Param("offset") long offset
    );

    /**
     * Count webhooks matching keyword and enabled filter.
     *
     * @param keyword keyword to match name or URL
     * @param enabled enabled status filter
     * @return count of matching webhooks
     */
    @Query("""
        SELECT COUNT(*) FROM webhooks
        WHERE (:keyword IS NULL
               OR LOWER(name) LIKE LOWER(CONCAT('%', :keyword, '%'))
               OR LOWER(url) LIKE LOWER(CONCAT('%', :keyword, '%')))
          AND (:enabled IS NULL OR enabled = :enabled)
        """)
    Mono<Long> countByKeywordAndEnabled(
        @Nullable @Param("keyword") String keyword,
        @Nullable @Param("enabled") Boolean enabled
    );
}
