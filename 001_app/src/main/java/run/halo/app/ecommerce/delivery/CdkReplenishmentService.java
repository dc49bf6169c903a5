package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;

/**
 * Fills the CDK pool of a variant from the replenishment URL of its delivery config.
 */
public interface CdkReplenishmentService {

    /**
     * Fetches codes until the pool holds at least {@code required} units.
     */
    Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config, int required);

    /**
     * Fetches codes when the pool is empty.
     */
    Mono<Void> replenishIfNeeded(Long productVariantId, CdkDeliveryConfig config);
}
