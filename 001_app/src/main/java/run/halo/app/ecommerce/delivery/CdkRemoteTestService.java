package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.CdkDeliveryConfig;
import run.halo.app.ecommerce.model.CdkRemoteTestResponse;

/**
 * Tests the remote CDK server of a delivery config with a dry-run call.
 */
public interface CdkRemoteTestService {

    Mono<CdkRemoteTestResponse> test(CdkDeliveryConfig config);
}
