package run.halo.app.plugin;

import lombok.RequiredArgsConstructor;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Platform stand-in: the setting fetcher over one ConfigMap; an absent group gives nothing.
 */
@RequiredArgsConstructor
public class DefaultReactiveSettingFetcher implements ReactiveSettingFetcher {

    private final ReactiveExtensionClient client;

    private final String configMapName;

    private Mono<String> groupJson(String group) {
        return client.fetch(ConfigMap.class, configMapName)
            .mapNotNull(ConfigMap::getData)
            .mapNotNull(data -> data.get(group));
    }

    @Override
    public <T> Mono<T> fetch(String group, Class<T> type) {
        return groupJson(group).map(json -> JsonUtils.jsonToObject(json, type));
    }

    @Override
    public Mono<JsonNode> getSettingValue(String group) {
        return groupJson(group).map(json -> JsonMapper.shared().readTree(json));
    }
}
