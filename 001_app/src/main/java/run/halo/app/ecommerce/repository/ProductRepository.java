/*
 * Reactive R2DBC access to products, with lookups gated on product status and an id-only category
 * query.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;

@Repository
public interface ProductRepository extends R2dbcRepository<Product, Long> {
    Mono<Product> findOneByIdAndStatus(Long id, Product.ProductStatus status);
    Mono<Product> findOneByHandleAndStatus(String handle, Product.ProductStatus status);

    /**
     * Returns bare ids rather than full rows, one per product whose category_id is in the given
     * collection.
     */
    @Query("SELECT id FROM products WHERE category_id IN (:categoryIds)")
    Flux<Long> findProductIdsByCategoryIds(Collection<Long> categoryIds);
}
