package run.halo.app.ecommerce.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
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

    /**
     * Saves the group under the key, creating the ConfigMap where there is none.
     */
    public <T> Mono<T> update(String key, Class<T> type, T value) {
        return client.fetch(ConfigMap.class, CONFIG_MAP_NAME)
            .flatMap(configMap -> {
                var data = new HashMap<>(Optional.ofNullable(configMap.getData())
                    .orElseGet(Map::of));
                data.put(key, JsonUtils.objectToJson(value));
                configMap.setData(data);
                return client.update(configMap);
            })
            .switchIfEmpty(Mono.defer(() -> {
                var configMap = new ConfigMap();
                configMap.setMetadata(new Metadata());
                configMap.getMetadata().setName(CONFIG_MAP_NAME);
                configMap.setData(Map.of(key, JsonUtils.objectToJson(value)));
                return client.create(configMap);
            }))
            .map(configMap -> JsonUtils.jsonToObject(configMap.getData().get(key), type));
    }
}
