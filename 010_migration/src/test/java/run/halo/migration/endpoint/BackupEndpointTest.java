package run.halo.migration.endpoint;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.endpoint.EndpointRegistry;

class BackupEndpointTest {

    private final WebTestClient client;

    BackupEndpointTest() {
        var endpoint = new BackupEndpoint();
        endpoint.setClock(Clock.fixed(Instant.parse("2025-01-01T00:00:00Z"), ZoneOffset.UTC));
        client = WebTestClient.bindToRouterFunction(EndpointRegistry.nest(endpoint)).build();
    }

    private WebTestClient.ResponseSpec schedule(String cron, String zone, int length) {
        return client.post()
            .uri("/apis/migration.halo.run/v1alpha1/cron-expressions/-/scheduling")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"cronExpression\":\"%s\",\"timezone\":\"%s\",\"length\":%d}"
                .formatted(cron, zone, length))
            .exchange();
    }

    @Test
    void answersTheNextFireTimesInTheZone() {
        schedule("0 0 3 * * *", "Asia/Shanghai", 2).expectStatus().isOk().expectBody()
            .jsonPath("$.scheduling.length()").isEqualTo(2)
            .jsonPath("$.scheduling[0]").isEqualTo("2025-01-01T19:00:00Z")
            .jsonPath("$.scheduling[1]").isEqualTo("2025-01-02T19:00:00Z");
        schedule("0 0 3 * * *", "UTC", 100).expectStatus().isOk().expectBody()
            .jsonPath("$.scheduling.length()").isEqualTo(100);
    }

    @Test
    void refusesABadCronZoneOrLength() {
        schedule("0 0 3 * *", "UTC", 1).expectStatus().isBadRequest();
        schedule("0 0 3 * * *", "Mars/Base", 1).expectStatus().isBadRequest();
        schedule("0 0 3 * * *", "UTC", 0).expectStatus().isBadRequest();
        schedule("0 0 3 * * *", "UTC", 101).expectStatus().isBadRequest();
    }
}
