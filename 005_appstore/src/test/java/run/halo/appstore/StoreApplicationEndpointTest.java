package run.halo.appstore;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StoreApplicationEndpointTest extends AppStoreTestSupport {

    private void eligibility(String appName, String reason) {
        web.get().uri(API + "/applications/" + appName + "/purchase-eligibility").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.reason").isEqualTo(reason);
    }

    @Test
    void listsAndSearchesApplicationsWithCompatibilityAndLocalInstallations() {
        install(theme("1.9.0"), "theme-earth", "app-earth", Map.of());
        web.get().uri(API + "/applications?keyword=EARTH").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].compatible").isEqualTo(true)
            .jsonPath("$.items[0].installations[0].name").isEqualTo("theme-earth")
            .jsonPath("$.items[0].installations[0].status").isEqualTo("UPDATE_AVAILABLE");
        web.get().uri(API + "/applications?sort=newly_created&size=2&page=2").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.totalPages").isEqualTo(3)
            .jsonPath("$.items[0].name").isEqualTo("app-umami")
            .jsonPath("$.items[0].blockers[0]").isEqualTo("NO_RELEASE")
            .jsonPath("$.items[1].name").isEqualTo("app-links");
        web.get().uri(API + "/applications?type=PLUGIN&priceMode=FREE&tag=content").exchange()
            .expectBody().jsonPath("$.total").isEqualTo(3)
            .jsonPath("$.items[1].name").isEqualTo("app-comments")
            .jsonPath("$.items[1].blockers[0]").isEqualTo("INCOMPATIBLE");
        web.get().uri(API + "/applications?onlyInstalled=true").exchange()
            .expectBody().jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].name").isEqualTo("app-earth");
        web.get().uri(API + "/applications?size=101").exchange().expectStatus().isBadRequest();
    }

    @Test
    void opensAnApplicationItsReleasesAndStats() {
        web.get().uri(API + "/applications/app-links").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.application.latestRelease.version").isEqualTo("1.3.0")
            .jsonPath("$.readme.html").isEqualTo("<p>Keeps a list of links.</p>");
        web.get().uri(API + "/applications/app-links/releases").exchange().expectBody()
            .jsonPath("$[0].version").isEqualTo("2.0.0-beta.1")
            .jsonPath("$[0].compatible").isEqualTo(false)
            .jsonPath("$[1].compatible").isEqualTo(true)
            .jsonPath("$[1].latest").isEqualTo(true);
        web.get().uri(API + "/applications/app-links/releases/links-1.3.0").exchange()
            .expectBody().jsonPath("$.assets.length()").isEqualTo(2);
        web.get().uri(API + "/applications/app-links/paged-releases?page=2&size=2").exchange()
            .expectBody().jsonPath("$.items[0].name").isEqualTo("links-1.2.0")
            .jsonPath("$.hasPrevious").isEqualTo(true);
        web.get().uri(API + "/applications/app-links/repo-stats").exchange().expectBody()
            .jsonPath("$.repo.stargazersCount").isEqualTo(42);
        web.get().uri(API + "/applications/app-links/download-trends").exchange().expectBody()
            .jsonPath("$.totalDownloadCount").isEqualTo(57);
        web.get().uri(API + "/tags").exchange().expectBody()
            .jsonPath("$[0].name").isEqualTo("sign-in");
        web.get().uri(API + "/applications/app-none").exchange().expectStatus().isNotFound();
    }

    @Test
    void onlyABoundAccountMayBuyAnUnboughtPaidApplication() {
        eligibility("app-vrSqF", "ACCOUNT_REQUIRED");
        bindToken();
        eligibility("app-vrSqF", "ELIGIBLE");
        web.get().uri(API + "/applications/app-vrSqF/purchase-eligibility").exchange()
            .expectBody().jsonPath("$.purchaseUrl")
            .isEqualTo(context.getBean(run.halo.appstore.config.BuildInfoProperties.class)
                .getHaloEndpoint() + "/store/apps/app-vrSqF/buy");
        eligibility("app-links", "NOT_FOR_SALE");
    }

    @Test
    void offlineModeRefusesEveryStoreCall() {
        bindToken();
        install(theme("1.9.0"), "theme-earth", "app-earth", Map.of());
        setOfflineMode(true);
        for (var uri : List.of("/applications", "/applications/app-links/releases", "/tags",
            "/applications/app-links/purchase-eligibility", "/accounts/-/licenses",
            "/installed-apps/theme/theme-earth/update",
            "/installed-apps/theme/theme-earth/related-applications")) {
            web.get().uri(API + uri).exchange().expectStatus().isEqualTo(409);
        }
        web.get().uri(API + "/installed-apps").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.remote.reason").isEqualTo("OFFLINE")
            .jsonPath("$.items[0].name").isEqualTo("theme-earth");
    }
}
