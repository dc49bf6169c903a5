/*
 * Reads and writes the order code settings stored under a single key through the config fetcher.
 * getConfig falls back to the default settings when the fetcher returns nothing or fails.
 * updateConfig passes failures on, wrapped in IllegalStateException.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.config.EcommerceConfigFetcher;
import run.halo.app.ecommerce.config.OrderCodeConfig;
import run.halo.app.ecommerce.service.OrderCodeConfigService;

/**
 * Implementation of OrderCodeConfigService.
 *
 * <p>Reads order code configuration through {@link EcommerceConfigFetcher}.
 * Falls back to the default configuration when none is found or reading fails.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class OrderCodeConfigServiceImpl implements OrderCodeConfigService {

    /**
     * Reads and writes share this key, so an update is stored where getConfig looks.
     */
    private static final String CONFIG_KEY = "orderCode";

    private final EcommerceConfigFetcher configFetcher;

    @Override
    public Mono<OrderCodeConfig> getConfig() {
        // switchIfEmpty handles a read that finds nothing, and the later onErrorResume handles a
        // read that fails, so fetcher problems reach callers as defaults.
        return configFetcher
            .fetch(CONFIG_KEY, OrderCodeConfig.class)
            .switchIfEmpty(Mono.fromSupplier(() -> {
                log.debug("No order code config found, using defaults");
                return OrderCodeConfig.defaultConfig();
            }))
            .onErrorResume(e -> {
                log.warn("Failed to read order code config, using defaults", e);
                return Mono.just(OrderCodeConfig.defaultConfig());
            });
    }

    @Override
    public Mono<OrderCodeConfig> updateConfig(OrderCodeConfig config) {
        // Unlike reads, write failures are not masked: callers get IllegalStateException with the
        // fetcher's error as its cause.
        return configFetcher
            .update(CONFIG_KEY, OrderCodeConfig.class, config)
            .onErrorMap(e -> new IllegalStateException("Failed to update order code config", e));
    }
}
