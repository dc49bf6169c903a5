package run.halo.appstore;

import java.util.Map;
import org.junit.jupiter.api.Test;

class StoreLicenseEndpointTest extends AppStoreTestSupport {

    private static final String LICENSE_API = "/apis/console.api.license.halo.run/v1alpha1";

    @Test
    void licenceCallsNeedABoundAccount() {
        web.get().uri(API + "/accounts/-/licenses").exchange().expectStatus().isEqualTo(409);
        web.post().uri(API + "/accounts/-/trial-licenses").bodyValue(Map.of("appName", "app-x"))
            .exchange().expectStatus().isEqualTo(409);
        web.get().uri(API + "/accounts/-/license-usages?licenseName=l").exchange()
            .expectStatus().isEqualTo(409);
        web.get().uri(LICENSE_API + "/apps/app-vrSqF/licenses").exchange()
            .expectStatus().isEqualTo(409);
    }

    @Test
    void theStoreHoldsNoLicenceForTheAccountAndOffersNoTrial() {
        bindToken();
        web.get().uri(API + "/accounts/-/licenses?appName=app-vrSqF").exchange()
            .expectStatus().isOk().expectBody().json("[]");
        web.get().uri(LICENSE_API + "/apps/app-vrSqF/licenses").exchange()
            .expectStatus().isOk().expectBody().json("[]");
        web.post().uri(API + "/accounts/-/trial-licenses").bodyValue(Map.of("appName", "app-vrSqF"))
            .exchange().expectStatus().isNotFound();
        web.post().uri(API + "/accounts/-/trial-licenses").bodyValue(Map.of())
            .exchange().expectStatus().isBadRequest();
        web.get().uri(API + "/accounts/-/license-usages").exchange().expectStatus().isBadRequest();
        web.get().uri(API + "/accounts/-/license-usages?licenseName=lic-1").exchange()
            .expectStatus().isNotFound();
        // The usage is asked for with the account's token: the store answers that it has none.
        web.delete().uri(API + "/accounts/-/license-usages/usage-1").exchange()
            .expectStatus().isNotFound();
        web.get().uri(API + "/pro-license/status").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.available").isEqualTo(true)
            .jsonPath("$.activationName").isEmpty();
    }

    @Test
    void ensuringTheLicenceOfAPaidAppFindsNoneToUse() {
        bindToken();
        install(plugin("1.0.0"), "plugin-ldap", "app-vrSqF",
            Map.of("store.halo.run/payment-model", "one-time"));
        install(plugin("1.3.0"), "plugin-links", "app-links", Map.of());
        web.post().uri(LICENSE_API + "/installed-apps/licenses/ensure").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.items.length()").isEqualTo(1)
            .jsonPath("$.items[0].license.outcome").isEqualTo("ACTION_REQUIRED")
            .jsonPath("$.items[0].license.reason").isEqualTo("NO_ELIGIBLE_LICENSE");
        web.post().uri(LICENSE_API + "/installed-apps/plugin/plugin-links/license/ensure")
            .exchange().expectBody().jsonPath("$.license.outcome").isEqualTo("NOT_REQUIRED");
    }
}
