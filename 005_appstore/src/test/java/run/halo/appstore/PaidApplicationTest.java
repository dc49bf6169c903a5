package run.halo.appstore;

import org.junit.jupiter.api.Test;
import run.halo.stub.store.StoreServer;

/**
 * Against a store whose account has bought every paid application.
 */
class PaidApplicationTest extends AppStoreTestSupport {

    @Override
    protected StoreServer storeServer() {
        return new StoreServer() {
            @Override
            protected boolean bought(String account, String appName) {
                return true;
            }
        };
    }

    @Test
    void aBoughtApplicationIsDownloadableAndNotForSaleAgain() {
        bindToken();
        web.get().uri(API + "/applications/app-vrSqF/purchase-eligibility").exchange()
            .expectBody().jsonPath("$.reason").isEqualTo("ALREADY_PURCHASED")
            .jsonPath("$.eligible").isEqualTo(false);
        web.get().uri(API + "/applications?priceMode=ONE_TIME").exchange().expectBody()
            .jsonPath("$.items[0].downloadable").isEqualTo(true)
            .jsonPath("$.items[0].blockers.length()").isEqualTo(0);
    }
}
