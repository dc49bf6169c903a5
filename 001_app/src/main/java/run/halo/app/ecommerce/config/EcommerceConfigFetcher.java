package run.halo.app.ecommerce.config;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

/**
 * The shop's settings: groups kept as JSON under their keys in the ConfigMap
 * {@value #CONFIG_MAP_NAME}.
 */
@Component
@RequiredArgsConstructor
public class EcommerceConfigFetcher {

    public static final String CONFIG_MAP_NAME = "ecommerce-config";

    private final ReactiveExtensionClient client;

    /**
     * The group under the key; empty when it is not set.
     */
    public <T> Mono<T> fetch(String key, Class<T> type) {
        return client.fetch(ConfigMap.class, CONFIG_MAP_NAME)
            .mapNotNull(ConfigMap::getData)
            .mapNotNull(data -> data.get(key))
            .map(json -> JsonUtils.jsonToObject(json, type));
    }
}
