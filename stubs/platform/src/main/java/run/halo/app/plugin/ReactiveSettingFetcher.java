package run.halo.app.plugin;

import reactor.core.publisher.Mono;
import tools.jackson.databind.JsonNode;

/**
 * Platform stand-in: reads a plugin's settings, one JSON object per group, from its ConfigMap.
 */
public interface ReactiveSettingFetcher {

    <T> Mono<T> fetch(String group, Class<T> type);

    Mono<JsonNode> getSettingValue(String group);
}
