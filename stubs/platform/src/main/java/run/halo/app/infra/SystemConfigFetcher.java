package run.halo.app.infra;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Platform stand-in: reads the groups of the "system" ConfigMap.
 */
@Component
@RequiredArgsConstructor
public class SystemConfigFetcher {

    private final ReactiveExtensionClient client;

    public <T> Mono<T> fetch(String group, Class<T> type) {
        return client.fetch(ConfigMap.class, SystemSetting.SYSTEM_CONFIG)
            .mapNotNull(configMap -> SystemSetting.get(configMap.getData(), group, type));
    }

    /**
     * The "basic" group; an empty one where it is not set.
     */
    public Mono<SystemSetting.Basic> getBasic() {
        return fetch("basic", SystemSetting.Basic.class)
            .defaultIfEmpty(new SystemSetting.Basic());
    }
}
