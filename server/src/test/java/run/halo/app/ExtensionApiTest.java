package run.halo.app;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.MobileApp;

/**
 * The generic extension API on MobileApp, as a signed-in admin calls it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class ExtensionApiTest {

    private static final String APPS = "/apis/app.halo.run/v1alpha1/mobileapps";

    @Autowired
    WebTestClient webClient;

    private WebTestClient admin() {
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    private void create(String name, String env) {
        admin().post().uri(APPS).contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"metadata\":{\"name\":\"" + name + "\",\"labels\":{\"env\":\"" + env
                + "\"}},\"deviceName\":\"" + name + "\"}")
            .exchange().expectStatus().isOk();
    }

    @Test
    void createListUpdateAndDeleteMobileApps() {
        create("pixel", "prod");
        create("iphone", "dev");

        admin().get().uri(APPS + "?labelSelector=env=prod").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].metadata.name").isEqualTo("pixel");

        MobileApp app = admin().get().uri(APPS + "/pixel").exchange()
            .expectStatus().isOk().expectBody(MobileApp.class).returnResult().getResponseBody();
        assertThat(app.getMetadata().getVersion()).isNotNull();
        String update = "{\"metadata\":{\"name\":\"pixel\",\"version\":"
            + app.getMetadata().getVersion() + "},\"deviceName\":\"Pixel 9\"}";
        admin().put().uri(APPS + "/pixel").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(update).exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.deviceName").isEqualTo("Pixel 9");
        admin().put().uri(APPS + "/pixel").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(update).exchange()
            .expectStatus().isEqualTo(409);

        admin().delete().uri(APPS + "/pixel").exchange().expectStatus().isOk();
        admin().get().uri(APPS + "/pixel").exchange().expectStatus().isNotFound();
    }

    @Test
    void refusesAnonymousCallsToTheConsole() {
        webClient.get().uri(APPS).exchange().expectStatus().isUnauthorized();
        webClient.get().uri(APPS).headers(h -> h.setBasicAuth("admin", "wrong")).exchange()
            .expectStatus().isUnauthorized();
    }
}
