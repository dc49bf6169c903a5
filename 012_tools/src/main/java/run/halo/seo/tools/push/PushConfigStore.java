package run.halo.seo.tools.push;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Reads the push settings, the group "push" of the plugin's ConfigMap, at each call; an absent
 * group gives the defaults (pushing off).
 */
@Component
@RequiredArgsConstructor
public class PushConfigStore {

    static final String CONFIG_MAP_NAME = "seo-tools-configmap";

    static final String GROUP = "push";

    private final ExtensionClient client;

    public PushConfig getConfig() {
        return client.fetch(ConfigMap.class, CONFIG_MAP_NAME)
            .map(ConfigMap::getData)
            .map(data -> data.get(GROUP))
            .map(json -> JsonUtils.jsonToObject(json, PushConfig.class))
            .orElseGet(PushConfig::new);
    }
}
