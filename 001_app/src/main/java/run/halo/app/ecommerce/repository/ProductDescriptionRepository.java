package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductDescription;

@Repository
public interface ProductDescriptionRepository extends R2dbcRepository<ProductDescription, Long> {

    Mono<ProductDescription> findByProductId(Long productId);

    Flux<ProductDescription> findByProductIdIn(Collection<Long> productIds);

    Mono<Void> deleteByProductId(Long productId);
}
