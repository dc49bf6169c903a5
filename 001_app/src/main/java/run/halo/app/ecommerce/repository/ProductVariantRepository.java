/*
 * Reactive R2DBC access to product variants: lookups by product, a delete by product, and two
 * stock updates. Both stock updates only touch rows with track_inventory TRUE. deductStock also
 * refuses to go below zero, so stock 3 with quantity 5 changes no row and returns 0. restoreStock
 * adds the quantity with no upper check.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.Modifying;
import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;

@Repository
public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {
    Flux<ProductVariant> findByProductId(Long productId);

    /**
     * Status filter lets callers list only variants in one ProductVariantStatus instead of all of
     * a product's variants.
     */
    Flux<ProductVariant> findAllByProductIdAndStatus(Long productId,
        ProductVariant.ProductVariantStatus status);

    /**
     * Batch form of the lookup, fetching variants for several products in one query.
     */
    Flux<ProductVariant> findByProductIdIn(Collection<Long> productIds);

    /**
     * Removes all variants of the product in one statement and completes with no value.
     */
    Mono<Void> deleteByProductId(Long productId);

    /**
     * Atomically deduct stock. Returns affected rows (1 = success, 0 = insufficient stock).
     */
    @Modifying
    @Query("UPDATE product_variants SET stock = stock - :quantity "
        + "WHERE id = :productVariantId AND track_inventory = TRUE "
        + "AND stock >= :quantity")
    Mono<Integer> deductStock(Long productVariantId, Integer quantity);

    /**
     * Restore stock.
     */
    @Modifying
    @Query("UPDATE product_variants SET stock = stock + :quantity "
        + "WHERE id = :productVariantId AND track_inventory = TRUE")
    Mono<Integer> restoreStock(Long productVariantId, Integer quantity);
}
