package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.config.OrderCodeConfig;

/**
 * How order codes are made: the strategy ({@code uuid} or {@code snowflake}) and the prefix.
 */
public interface OrderCodeConfigService {

    Mono<OrderCodeConfig> getConfig();

    Mono<OrderCodeConfig> updateConfig(OrderCodeConfig config);
}
