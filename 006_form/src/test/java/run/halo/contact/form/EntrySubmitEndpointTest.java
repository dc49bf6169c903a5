package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static run.halo.contact.form.FormTestContext.list;
import static run.halo.contact.form.FormTestContext.post;

import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.notification.Notification;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerManager;
import run.halo.contact.form.entry.Entry;

/**
 * A visitor's entries on a form, submitted through the plugin's public route.
 */
class EntrySubmitEndpointTest {

    private final AnnotationConfigApplicationContext context = FormTestContext.create();

    private final WebTestClient client = FormTestContext.webClient(context);

    private final WebTestClient jane = FormTestContext.webClient(context,
        (exchange, chain) -> chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder
            .withAuthentication(UsernamePasswordAuthenticationToken.authenticated("jane", null,
                List.of()))));

    private final List<Controller> controllers =
        context.getBean(ControllerManager.class).start(context);

    @AfterEach
    void close() {
        controllers.forEach(Controller::close);
        context.close();
    }

    private void template(String name, String spec) {
        post(client, "formTemplates", """
            {"metadata":{"name":"%s"},"formSchema":[{"$formkit":"email","name":"email"}],
            "spec":{"displayName":"Form %s"%s}}""".formatted(name, name, spec));
    }

    private WebTestClient.ResponseSpec submit(WebTestClient as, String template, String ip) {
        return as.post().uri("/apis/api.form.halo.run/v1alpha1/formTemplates/{t}/entries", template)
            .header("X-Forwarded-For", ip).header("User-Agent", "Firefox/140")
            .contentType(MediaType.APPLICATION_JSON).bodyValue("""
                {"entries":[{"name":"email","label":"Email","value":"a@b.c"}],
                "trackingInfo":{"utmSource":"news"},"userAccessInfo":{"language":"de-DE",
                "timezone":"Europe/Berlin","screenResolution":"1920x1080"},
                "startDateTime":"2026-01-01T10:00:00Z","endDateTime":"2026-01-01T10:01:00Z"}""")
            .exchange();
    }

    @Test
    void anAnonymousEntryIsStoredAnalysedAndNotified() {
        template("sales", ",\"notification\":{\"enabled\":true,\"recipients\":[\"ann\"]}");
        await().until(() -> !list(context, Subscription.class).isEmpty());

        submit(client, "sales", "203.0.113.7").expectStatus().isOk();

        var spec = list(context, Entry.class).getFirst().getSpec();
        assertThat(spec.getFormTemplateDisplayName()).isEqualTo("Form sales");
        assertThat(spec.getFormTemplateVersion()).isNotNull();
        assertThat(spec.getFormTemplateSchema()).hasSize(1);
        assertThat(spec.getEntries().getFirst().getValue()).isEqualTo("a@b.c");
        assertThat(spec.getIpAddress()).isEqualTo("203.0.113.7");
        assertThat(spec.getUserAgent()).isEqualTo("Firefox/140");
        assertThat(spec.getUserAccessInfo().getTimezone()).isEqualTo("Europe/Berlin");
        assertThat(spec.getEndDateTime()).hasToString("2026-01-01T10:01:00Z");
        assertThat(spec.getOwnerName()).isNull();
        await().untilAsserted(() -> assertThat(list(context, Notification.class))
            .extracting(n -> n.getSpec().getRecipient()).containsExactly("ann"));
        client.get().uri("/apis/api.form.halo.run/v1alpha1/analytics/sales").exchange()
            .expectBody().jsonPath("$.totalSubmissions").isEqualTo(1)
            .jsonPath("$.sourceStats[0].name").isEqualTo("news");
    }

    @Test
    void refusesClosedFormsVisitorsNotAllowedAndTooManyEntriesFromOneAddress() {
        template("closed", ",\"disabled\":true");
        template("expired", ",\"expirationTime\":\"2020-01-01T00:00:00Z\"");
        template("members", ",\"anonymous\":false");
        template("once", ",\"repeated\":false");
        template("open", "");

        submit(client, "nope", "10.0.0.1").expectStatus().isNotFound();
        submit(client, "closed", "10.0.0.2").expectStatus().isForbidden();
        submit(client, "expired", "10.0.0.3").expectStatus().isForbidden();
        submit(client, "members", "10.0.0.4").expectStatus().isUnauthorized();
        submit(client, "once", "10.0.0.5").expectStatus().isUnauthorized();
        submit(jane, "once", "10.0.0.6").expectStatus().isOk();
        submit(jane, "once", "10.0.0.7").expectStatus().isEqualTo(409);
        assertThat(list(context, Entry.class)).singleElement()
            .extracting(e -> e.getSpec().getOwnerName()).isEqualTo("jane");

        for (int i = 0; i < 5; i++) {
            submit(client, "open", "10.0.0.9").expectStatus().isOk();
        }
        submit(client, "open", "10.0.0.9").expectStatus().isEqualTo(429);
        submit(client, "open", "10.0.0.10").expectStatus().isOk();
        assertThat(context.getBean(RateLimiterKeyRegistry.class).getAllKeys())
            .contains("form-submit:10.0.0.9", "form-submit:10.0.0.10");
    }
}
