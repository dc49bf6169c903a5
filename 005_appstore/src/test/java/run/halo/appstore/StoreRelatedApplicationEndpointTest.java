package run.halo.appstore;

import java.util.Map;
import org.junit.jupiter.api.Test;

class StoreRelatedApplicationEndpointTest extends AppStoreTestSupport {

    @Test
    void relatedAppsLeaveOutBoundOnesAndTellWhyOthersCannotBeInstalled() {
        install(theme("1.9.0"), "theme-earth", "app-earth", Map.of());
        install(plugin("1.3.0"), "plugin-links", "app-links", Map.of(
            "store.halo.run/required-apps", "[\"app-earth\", \"app-comments\"]",
            "store.halo.run/recommended-apps", "[\"app-comments\", \"app-vrSqF\", \"app-x\"]"));
        web.get().uri(API + "/installed-apps/plugin/plugin-links/related-applications").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.items.length()").isEqualTo(3)
            .jsonPath("$.items[0].appName").isEqualTo("app-comments")
            .jsonPath("$.items[0].group").isEqualTo("REQUIRED")
            .jsonPath("$.items[0].reason").isEqualTo("INCOMPATIBLE")
            .jsonPath("$.items[1].reason").isEqualTo("NOT_DOWNLOADABLE")
            .jsonPath("$.items[2].group").isEqualTo("RECOMMENDED")
            .jsonPath("$.items[2].reason").isEqualTo("NOT_FOUND");
        web.get().uri(API + "/installed-apps/theme/theme-earth/related-applications?action=upgrade")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.items.length()").isEqualTo(0);
        web.get().uri(API + "/installed-apps/theme/theme-earth/related-applications?action=x")
            .exchange().expectStatus().isBadRequest();
    }
}
