package run.halo.app.ecommerce.service;

import java.util.List;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Cdk;

/**
 * The CDK codes of the variants: their pool and the codes sold with order items.
 */
public interface CdkService {

    /**
     * Sells codes of the variant's pool to the order item until they cover its quantity; codes
     * it already holds count. A pool that cannot cover it is refused with a
     * {@link org.springframework.web.server.ServerWebInputException}.
     *
     * @return the ids of the item's codes
     */
    Flux<Long> allocateCdks(Long productVariantId, Long orderItemId, Long orderId,
        Integer quantity);

    Flux<Cdk> saveAllCdks(List<Cdk> cdks);

    Flux<Cdk> findByOrderItemId(Long orderItemId);

    /**
     * The units the variant's pool still holds.
     */
    Mono<Long> countAvailableCapacity(Long productVariantId);
}
