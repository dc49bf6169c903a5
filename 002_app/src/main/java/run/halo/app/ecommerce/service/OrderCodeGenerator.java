package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

/**
 * Makes the codes of new orders.
 */
public interface OrderCodeGenerator {

    Mono<String> generateCode();
}
