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
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.notification.Notification;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerManager;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

/**
 * The template and entry reconcilers and the new-entry publisher, run by the platform's
 * controllers on templates and entries made through the generic extension API.
 */
class FormReconcilersTest {

    private final AnnotationConfigApplicationContext context = FormTestContext.create();

    private final WebTestClient client = FormTestContext.webClient(context);

    private final List<Controller> controllers =
        context.getBean(ControllerManager.class).start(context);

    @AfterEach
    void close() {
        controllers.forEach(Controller::close);
        context.close();
    }

    private void template(String name, String recipients) {
        post(client, "formTemplates", """
            {"metadata":{"name":"%s"},"spec":{"displayName":"%s","notification":
            {"enabled":true,"recipients":[%s]}}}""".formatted(name, name, recipients));
    }

    private void entry(String name, String template) {
        post(client, "entries", """
            {"metadata":{"name":"%s"},"spec":{"formTemplateName":"%s",
            "entries":[{"name":"email","value":"a@b.c"}]}}""".formatted(name, template));
    }

    private List<String> subscribers(String template) {
        return list(context, Subscription.class).stream()
            .filter(s -> template.equals(s.getSpec().getReason().getSubject().getName()))
            .map(s -> s.getSpec().getSubscriber().getName()).sorted().toList();
    }

    @Test
    void keepsTheTemplatesRecipientsSubscribed() {
        template("sales", "\"ann\",\"bob\"");
        await().untilAsserted(() -> assertThat(subscribers("sales")).containsExactly("ann", "bob"));

        var stored = context.getBean(ExtensionClient.class)
            .fetch(FormTemplate.class, "sales").orElseThrow();
        assertThat(stored.getMetadata().getFinalizers()).contains("form-template-protection");
        stored.getSpec().getNotification().setRecipients(java.util.Set.of("bob", "cid"));
        client.put().uri("/apis/form.halo.run/v1alpha1/formTemplates/sales")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(stored)
            .exchange().expectStatus().isOk();
        await().untilAsserted(() -> assertThat(subscribers("sales")).containsExactly("bob", "cid"));
    }

    @Test
    void notifiesTheTemplatesRecipientsOnceOfANewEntry() {
        template("sales", "\"ann\"");
        template("jobs", "\"zoe\"");
        await().until(() -> subscribers("jobs").size() == 1);

        entry("first", "sales");

        await().untilAsserted(() -> assertThat(list(context, Notification.class))
            .extracting(n -> n.getSpec().getRecipient()).containsExactly("ann"));
        var entries = context.getBean(ExtensionClient.class);
        await().until(() -> entries.fetch(Entry.class, "first").orElseThrow()
            .getMetadata().getAnnotations() != null);
        var stored = entries.fetch(Entry.class, "first").orElseThrow();
        assertThat(stored.getMetadata().getFinalizers()).contains("contact.form.halo.run/finalizer");
        assertThat(stored.getMetadata().getAnnotations())
            .containsEntry(FormHasNewEntryPublisher.NOTIFIED_ANNO, "true");
        context.getBean(FormHasNewEntryPublisher.class).publishNotificationReasonOnNewEntry(stored);
        assertThat(list(context, Notification.class)).hasSize(1);
    }

    @Test
    void deletingATemplateDeletesItsEntries() {
        template("sales", "");
        template("jobs", "");
        entry("one", "sales");
        entry("two", "sales");
        entry("three", "jobs");
        var store = context.getBean(ExtensionClient.class);
        await().until(() -> store.fetch(FormTemplate.class, "sales").orElseThrow()
            .getMetadata().getFinalizers() != null);

        client.delete().uri("/apis/form.halo.run/v1alpha1/formTemplates/sales").exchange()
            .expectStatus().isOk();

        await().untilAsserted(() -> {
            assertThat(store.fetch(FormTemplate.class, "sales")).isEmpty();
            assertThat(list(context, Entry.class)).extracting(e -> e.getMetadata().getName())
                .containsExactly("three");
        });
    }
}
