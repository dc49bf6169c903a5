/*
 * Reactive R2DBC access to product spec templates, with lookup and existence checks by name.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductSpecTemplate;

/**
 * Repository interface for ProductSpecTemplate entity.
 */
@Repository
public interface ProductSpecTemplateRepository extends R2dbcRepository<ProductSpecTemplate, Long> {

    Mono<ProductSpecTemplate> findByName(String name);

    /**
     * Emits true or false without loading the template row.
     */
    Mono<Boolean> existsByName(String name);
}
