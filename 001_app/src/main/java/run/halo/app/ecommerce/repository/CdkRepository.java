package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;

@Repository
public interface CdkRepository extends R2dbcRepository<Cdk, Long> {

    Flux<Cdk> findAllByOrderItemId(Long orderItemId);

    /**
     * Locks at most {@code limit} codes of the variant's pool, oldest first, skipping codes
     * that another delivery holds.
     */
    @Query("SELECT * FROM cdks WHERE product_variant_id = :productVariantId "
        + "AND status = 'AVAILABLE' ORDER BY id LIMIT :limit FOR UPDATE SKIP LOCKED")
    Flux<Cdk> lockAvailable(Long productVariantId, int limit);

    /**
     * The units the variant's pool still holds.
     */
    @Query("SELECT COALESCE(SUM(COALESCE(capacity, 1)), 0) FROM cdks "
        + "WHERE product_variant_id = :productVariantId AND status = 'AVAILABLE'")
    Mono<Long> sumAvailableCapacity(Long productVariantId);
}
