/*
 * Keeps a concurrent in-memory map from request paths to doc tree identities and persists it in a
 * ConfigMap across restarts. On startup, afterPropertiesSet reads the JSON stored under one key of
 * that ConfigMap and loads it into the map. On shutdown, destroy serializes the whole map back,
 * creating the ConfigMap if it does not exist yet.
 */
package run.halo.doc.theme;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.doc.model.DocTreeIdentity;

@Slf4j
@Component
@RequiredArgsConstructor
public class DocTreeRouteMap extends ConcurrentHashMap<String, DocTreeIdentity>
    implements InitializingBean, DisposableBean {

    /**
     * Name of the ConfigMap that holds the persisted map.
     */
    public static final String STORE_CONFIGMAP = "doc-tree-route-map.docsme.halo.run";

    /**
     * Key in the ConfigMap data whose value is the whole map as a JSON object.
     */
    static final String STORE_KEY = "doc-tree-route-map.json";

    private final ExtensionClient client;

    @Override
    public void destroy() throws Exception {
        // The map itself is serialized, since this class is the map.
        var data = Map.of(STORE_KEY, JsonUtils.objectToJson(this));
        var configMapOptional = client.fetch(ConfigMap.class, STORE_CONFIGMAP);
        // On the first shutdown no ConfigMap exists yet, so one is created with only a name and
        // this data.
        if (configMapOptional.isEmpty()) {
            var configMap = new ConfigMap();
            configMap.setMetadata(new Metadata());
            configMap.getMetadata().setName(STORE_CONFIGMAP);
            configMap.setData(data);
            client.create(configMap);
            return;
        }
        var configMap = configMapOptional.get();
        configMap.setData(data);
        client.update(configMap);
        clear();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Any failure, including unreadable JSON, is logged at debug level and swallowed, so
        // startup continues with the map left as it was.
        try {
            client.fetch(ConfigMap.class, STORE_CONFIGMAP)
                .ifPresent(configMap -> {
                    var data = configMap.getData();
                    // A ConfigMap without data leaves the map empty.
                    if (data == null) {
                        return;
                    }
                    putAll(load(data));
                });
        } catch (Exception e) {
            log.debug("Failed to load doc tree route map from config map: [{}]", STORE_CONFIGMAP);
        }
    }

    Map<String, DocTreeIdentity> load(Map<String, String> data) {
        String json = data.get(STORE_KEY);
        // Missing or blank JSON yields an empty map instead of a parse error.
        if (StringUtils.isBlank(json)) {
            return Map.of();
        }
        return JsonUtils.jsonToObject(json, new TypeReference<>() {
        });
    }
}
