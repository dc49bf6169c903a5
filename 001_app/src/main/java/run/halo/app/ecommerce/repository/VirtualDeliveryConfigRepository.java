package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;

@Repository
public interface VirtualDeliveryConfigRepository extends R2dbcRepository<VirtualDeliveryConfig, Long> {

    Mono<VirtualDeliveryConfig> findByProductVariantId(Long productVariantId);
}
