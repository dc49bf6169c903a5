package run.halo.appstore;

import java.util.Map;
import org.junit.jupiter.api.Test;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.stub.store.StoreServer;

class InstalledAppUpdateEndpointTest extends AppStoreTestSupport {

    @Test
    void listsInstalledAppsWithTheirUpdateLicenceAndActiveTheme() {
        install(theme("1.9.0"), "theme-earth", "app-earth", Map.of());
        install(plugin("1.3.0"), "plugin-links", "app-links", Map.of());
        install(plugin("1.0.0"), "plugin-ldap", "app-vrSqF",
            Map.of("store.halo.run/payment-model", "one-time"));
        install(plugin("1.0.0"), "plugin-gone", "app-gone", Map.of());
        var system = new ConfigMap();
        system.setMetadata(new Metadata());
        system.getMetadata().setName("system");
        system.setData(Map.of("theme", "{\"active\":\"theme-earth\"}"));
        client.create(system);

        web.get().uri(API + "/installed-apps").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.remote.status").isEqualTo("CHECKED")
            .jsonPath("$.items[0].name").isEqualTo("plugin-gone")
            .jsonPath("$.items[0].update.status").isEqualTo("STORE_APP_NOT_FOUND")
            .jsonPath("$.items[1].update.status").isEqualTo("UPDATE_AVAILABLE")
            .jsonPath("$.items[1].update.blockers[0]").isEqualTo("NOT_DOWNLOADABLE")
            .jsonPath("$.items[1].license.status").isEqualTo("NOT_ACTIVATED")
            .jsonPath("$.items[2].update.status").isEqualTo("UP_TO_DATE")
            .jsonPath("$.items[3].activated").isEqualTo(true)
            .jsonPath("$.items[3].store.screenshots.length()").isEqualTo(1)
            .jsonPath("$.items[3].update.upgradeable").isEqualTo(true);
    }

    @Test
    void anUnreachableStoreStillListsTheLocalApps() throws Exception {
        install(theme("1.9.0"), "theme-earth", "app-earth", Map.of());
        store.stop();
        store = new StoreServer();
        store.start(0);
        web.get().uri(API + "/installed-apps").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.remote.reason").isEqualTo("STORE_UNAVAILABLE")
            .jsonPath("$.items[0].update").isEmpty();
        web.get().uri(API + "/installed-apps/theme/theme-earth/update").exchange()
            .expectStatus().isEqualTo(503);
    }

    @Test
    void anUpdateIsShownForTheVersionItWasCheckedAt() {
        install(theme("1.9.0"), "theme-earth", "app-earth", Map.of());
        web.get().uri(API + "/installed-apps/THEME/theme-earth/update").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.latestVersion").isEqualTo("1.10.0")
            .jsonPath("$.upgradeable").isEqualTo(true);
        web.get().uri(API + "/installed-apps/theme/theme-earth/update-details"
                + "?expectedLatestVersion=1.10.0").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.releaseNotesHtml").isEqualTo("<p>Dark mode.</p>")
            .jsonPath("$.cover").isEqualTo("/store/covers/earth.png");
        web.get().uri(API + "/installed-apps/theme/theme-earth/update-details"
            + "?expectedLatestVersion=1.9.5").exchange().expectStatus().isEqualTo(409);
        web.get().uri(API + "/installed-apps/widget/theme-earth/update").exchange()
            .expectStatus().isBadRequest();
        web.get().uri(API + "/installed-apps/plugin/theme-earth/update").exchange()
            .expectStatus().isNotFound();
    }
}
