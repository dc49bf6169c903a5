package run.halo.appstore;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.Theme;
import run.halo.app.extension.Metadata;
import tools.jackson.databind.json.JsonMapper;

class StoreInstallationEndpointTest extends AppStoreTestSupport {

    private WebTestClient.BodyContentSpec prepare(Map<String, ?> intent, Map<String, ?> more) {
        var body = new HashMap<String, Object>(more);
        body.put("intent", intent);
        body.putIfAbsent("confirmations", List.of());
        return web.post().uri(API + "/installation-targets").bodyValue(body).exchange()
            .expectStatus().isOk().expectBody();
    }

    private String field(WebTestClient.BodyContentSpec body, String field) {
        return JsonMapper.shared().readTree(body.returnResult().getResponseBody()).get(field)
            .asString();
    }

    private void unboundTheme(String version) {
        var theme = theme(version);
        theme.setMetadata(new Metadata());
        theme.getMetadata().setName("theme-earth");
        client.create(theme);
    }

    @Test
    void preparesATargetAskingWhichAssetAndToConfirmADowngrade() {
        install(plugin("1.3.0"), "plugin-links", "app-links", Map.of());
        var latest = Map.of("type", "store-latest", "appName", "app-links");
        var selection = field(prepare(latest, Map.of())
            .jsonPath("$.status").isEqualTo("needs-selection")
            .jsonPath("$.candidates[1].filename").isEqualTo("plugin-links-lite-1.3.0.jar"),
            "selectionRevision");
        prepare(latest, Map.of("selection",
            Map.of("assetName", "links-1.3.0-lite", "selectionRevision", selection)))
            .jsonPath("$.status").isEqualTo("ready")
            .jsonPath("$.target.mode").isEqualTo("REINSTALL")
            .jsonPath("$.target.downloadUrl").value(url -> assertThat((String) url)
                .endsWith("/applications/app-links/releases/links-1.3.0/assets/links-1.3.0-lite"
                    + "/download"));
        web.post().uri(API + "/installation-targets").bodyValue(Map.of("intent", latest,
                "selection", Map.of("assetName", "links-1.3.0-lite", "selectionRevision", "old"),
                "confirmations", List.of()))
            .exchange().expectStatus().isEqualTo(409);

        var release = Map.of("type", "store-release", "appName", "app-links",
            "releaseName", "links-1.2.0");
        var revision = field(prepare(release, Map.of())
            .jsonPath("$.reason").isEqualTo("downgrade")
            .jsonPath("$.target.currentVersion").isEqualTo("1.3.0"), "targetRevision");
        prepare(release, Map.of("confirmations",
            List.of(Map.of("reason", "downgrade", "targetRevision", revision))))
            .jsonPath("$.target.mode").isEqualTo("DOWNGRADE")
            .jsonPath("$.target.targetVersion").isEqualTo("1.2.0");
    }

    @Test
    void installsUnderTheStoresNameAndAsksBeforeAdoptingAnUnboundCopy() {
        var latest = Map.of("type", "store-latest", "appName", "app-earth");
        prepare(latest, Map.of()).jsonPath("$.target.mode").isEqualTo("INSTALL")
            .jsonPath("$.target.local.name").isEqualTo("theme-earth");
        unboundTheme("1.9.0");
        prepare(latest, Map.of()).jsonPath("$.reason").isEqualTo("adopt-existing-local")
            .jsonPath("$.target.mode").isEqualTo("UPGRADE");
    }

    @Test
    void refusesTargetsThatCannotBeInstalledHere() {
        install(theme("1.9.0"), "theme-earth", "app-earth", Map.of());
        var refused = Map.of(
            Map.of("type", "store-latest", "appName", "app-comments"), 422,
            Map.of("type", "store-latest", "appName", "app-vrSqF"), 422,
            Map.of("type", "installed-update", "local",
                Map.of("kind", "THEME", "name", "theme-earth"),
                "expectedCurrentVersion", "1.8.0", "expectedTargetVersion", "1.10.0"), 409,
            Map.of("type", "store-anything", "appName", "app-earth"), 400);
        refused.forEach((intent, expected) -> web.post().uri(API + "/installation-targets")
            .bodyValue(Map.of("intent", intent, "confirmations", List.of())).exchange()
            .expectStatus().value(status -> assertThat(status).isEqualTo(expected)));
        prepare(Map.of("type", "installed-update", "local",
                Map.of("kind", "THEME", "name", "theme-earth"),
                "expectedCurrentVersion", "1.9.0", "expectedTargetVersion", "1.10.0"), Map.of())
            .jsonPath("$.target.mode").isEqualTo("UPGRADE");
    }

    @Test
    void finalizingBindsTheInstalledCopyOnceItsVersionIsSeen() {
        unboundTheme("1.10.0");
        var finalize = API + "/applications/app-earth/installations/finalize";
        web.post().uri(finalize).bodyValue(Map.of("localKind", "THEME", "localName",
                "theme-earth", "expectedVersion", "1.9.0", "rebindConfirmed", false))
            .exchange().expectStatus().isEqualTo(409);
        web.post().uri(finalize).bodyValue(Map.of("localKind", "THEME", "localName",
                "theme-earth", "expectedVersion", "1.10.0", "rebindConfirmed", false))
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.bindingUpdated").isEqualTo(true)
            .jsonPath("$.license.outcome").isEqualTo("NOT_REQUIRED");
        assertThat(client.fetch(Theme.class, "theme-earth").orElseThrow().getMetadata()
            .getAnnotations()).containsEntry("store.halo.run/app-id", "app-earth");

        var other = API + "/applications/app-links/installations/finalize";
        web.post().uri(other).bodyValue(Map.of("localKind", "THEME", "localName",
                "theme-earth", "expectedVersion", "1.10.0", "rebindConfirmed", false))
            .exchange().expectStatus().isEqualTo(409);
        web.post().uri(other).bodyValue(Map.of("localKind", "THEME", "localName",
                "theme-earth", "expectedVersion", "1.10.0", "rebindConfirmed", true))
            .exchange().expectStatus().isOk();
    }
}
