/*
 * Reads the plugin's basic setting group into two flags, offline mode and hide external. A missing
 * group yields both as false. A group that is not a JSON object, or a flag present with a
 * non-boolean value, fails with InvalidAppStoreConfigurationException. ensureOnline turns offline
 * mode into OfflineModeEnabledException for callers that only need that check.
 */
package run.halo.appstore.client;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.appstore.update.InvalidAppStoreConfigurationException;
import run.halo.appstore.update.OfflineModeEnabledException;

import tools.jackson.databind.JsonNode;

@Component
public class StoreSettingsReader {

    private final ReactiveSettingFetcher settingFetcher;

    public StoreSettingsReader(ReactiveSettingFetcher settingFetcher) {
        this.settingFetcher = settingFetcher;
    }

    /**
     * Completes empty when online, so callers can chain further work after it with then.
     */
    public Mono<Void> ensureOnline() {
        return settings()
            .flatMap(settings -> settings.offlineMode()
                ? Mono.error(new OfflineModeEnabledException())
                : Mono.empty());
    }

    /**
     * Reads the settings on each call without caching them; DefaultStoreAccess relies on this to
     * pick up changes on every request.
     */
    Mono<Settings> settings() {
        return settingFetcher.getSettingValue("basic")
            .map(this::readSettings)
            .defaultIfEmpty(Settings.defaults());
    }

    private Settings readSettings(JsonNode basic) {
        if (!basic.isObject()) {
            throw new InvalidAppStoreConfigurationException();
        }
        return new Settings(readBoolean(basic, "offlineMode"),
            readBoolean(basic, "hideExternal"));
    }

    /**
     * An absent field means false. A value such as the string "true" or an explicit JSON null is
     * not a boolean node, so it fails instead of being coerced.
     */
    private boolean readBoolean(JsonNode node, String field) {
        var value = node.get(field);
        if (value == null) {
            return false;
        }
        if (!value.isBoolean()) {
            throw new InvalidAppStoreConfigurationException();
        }
        return value.booleanValue();
    }

    record Settings(boolean offlineMode, boolean hideExternal) {

        static Settings defaults() {
            return new Settings(false, false);
        }
    }
}
