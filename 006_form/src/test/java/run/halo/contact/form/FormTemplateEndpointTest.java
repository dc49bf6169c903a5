package run.halo.contact.form;

import static run.halo.contact.form.FormTestContext.post;

import java.time.LocalDate;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The template listing and the analytics, over templates, entries, users and counters created
 * through the generic extension API.
 */
class FormTemplateEndpointTest {

    private static final String API = "/apis/api.form.halo.run/v1alpha1/";

    private final AnnotationConfigApplicationContext context = FormTestContext.create();

    private final WebTestClient client = FormTestContext.webClient(context);

    @AfterEach
    void close() {
        context.close();
    }

    private void template(String name, String displayName, String description, String owner) {
        post(client, "formTemplates", """
            {"metadata":{"name":"%s"},"spec":{"displayName":"%s","description":"%s",
            "ownerName":"%s"}}""".formatted(name, displayName, description, owner));
    }

    private void list(String query, Consumer<WebTestClient.BodyContentSpec> check) {
        check.accept(client.get().uri(API + "formTemplates?" + query).exchange()
            .expectStatus().isOk().expectBody());
    }

    @Test
    void listsTemplatesWithOwnerAndVisitsByKeywordAndOwner() {
        client.post().uri("/api/v1alpha1/users").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("""
                {"metadata":{"name":"jane"},"spec":{"displayName":"Jane","avatar":"/j.png"}}""")
            .exchange().expectStatus().isOk();
        client.post().uri("/apis/metrics.halo.run/v1alpha1/counters")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"metadata\":{\"name\":\"formTemplates.form.halo.run.sales\"},\"visit\":7}")
            .exchange().expectStatus().isOk();
        template("sales", "Sales", "Talk to us", "jane");
        template("support", "Help desk", "Sales questions too", "joe");
        template("jobs", "Careers", "Apply", "jane");

        list("keyword=sales&sort=creationTimestamp,desc", body -> body
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[0].formTemplate.metadata.name").isEqualTo("support")
            .jsonPath("$.items[0].owner").doesNotExist()
            .jsonPath("$.items[1].owner.displayName").isEqualTo("Jane")
            .jsonPath("$.items[1].owner.avatar").isEqualTo("/j.png")
            .jsonPath("$.items[1].status.visitCount").isEqualTo(7));
        list("ownerName=jane&sort=metadata.name&page=2&size=1", body -> body
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.page").isEqualTo(2)
            .jsonPath("$.items.length()").isEqualTo(1)
            .jsonPath("$.items[0].formTemplate.metadata.name").isEqualTo("sales"));
    }

    @Test
    void analysesATemplatesEntriesWithinAnInclusiveDateRange() {
        template("sales", "Sales", "", "jane");
        String entry = """
            {"metadata":{"generateName":"entry-"},"spec":{"formTemplateName":"%s",
            "trackingInfo":{"utmSource":"%s"},"userAccessInfo":{"deviceType":"mobile"}}}""";
        post(client, "entries", entry.formatted("sales", "news"));
        post(client, "entries", entry.formatted("sales", "news"));
        post(client, "entries", entry.formatted("sales", " "));
        post(client, "entries", entry.formatted("other", "news"));
        String today = LocalDate.now().toString();

        client.get().uri(API + "analytics/sales?startDate={d}&endDate={d}", today, today)
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.totalSubmissions").isEqualTo(3)
            .jsonPath("$.sourceStats.length()").isEqualTo(1)
            .jsonPath("$.sourceStats[0].count").isEqualTo(2)
            .jsonPath("$.deviceTypeStats[0].name").isEqualTo("mobile")
            .jsonPath("$.deviceTypeStats[0].percentage").isEqualTo(100.0)
            .jsonPath("$.dailyTrend." + today).isEqualTo(3);
        client.get().uri(API + "analytics/sales?endDate={d}", LocalDate.now().minusDays(1))
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.totalSubmissions").isEqualTo(0);
        client.get().uri(API + "analytics/sales?startDate=2024-13-01").exchange()
            .expectStatus().isBadRequest();
    }
}
