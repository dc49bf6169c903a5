package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.contact.form.FormTestContext.post;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.springframework.core.ReactiveAdapterRegistry;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.spring6.web.webflux.SpringWebFluxWebApplication;
import run.halo.app.theme.dialect.HeadDialect;

/**
 * A theme page rendered with the platform's head dialect, which runs the plugin's head
 * processors.
 */
class HeadProcessorsTest {

    private static String render(SpringTemplateEngine engine, String path) {
        var exchange = SpringWebFluxWebApplication
            .buildApplication(ReactiveAdapterRegistry.getSharedInstance())
            .buildExchange(MockServerWebExchange.from(MockServerHttpRequest.get(path)),
                Locale.ROOT, MediaType.TEXT_HTML, StandardCharsets.UTF_8);
        return engine.process("<html><head><title>t</title></head><body></body></html>",
            new WebContext(exchange));
    }

    @Test
    void pagesCarryTheScriptsAndTheFormsShownOnTheirRoute() {
        try (var context = FormTestContext.create()) {
            var client = FormTestContext.webClient(context);
            String template = """
                {"metadata":{"name":"%s"},"spec":{"displayName":"%s",
                "displayFormConfig":{"displayForm":"%s"%s}}}""";
            post(client, "formTemplates", template.formatted("everywhere", "a", "aside_button",
                ",\"routeType\":\"all\""));
            post(client, "formTemplates", template.formatted("docs", "b", "page_popup",
                ",\"routeType\":\"page\",\"route\":[\"/docs/**\"]"));
            post(client, "formTemplates", template.formatted("unrouted", "c", "page_popup",
                ",\"routeType\":\"page\""));
            post(client, "formTemplates", template.formatted("hidden", "d", "none",
                ",\"routeType\":\"all\""));
            post(client, "formTemplates", template.formatted("untyped", "e", "aside_button", ""));
            var engine = new SpringTemplateEngine();
            engine.addDialect(context.getBean(HeadDialect.class));

            String docs = render(engine, "/docs/intro");
            assertThat(docs).contains("<script src=\"/plugins/PluginContactForm/assets/static/"
                    + "contact-form.iife.js?version=1.0.0\"></script>")
                .contains("/plugins/PluginContactForm/assets/static/style.css?version=1.0.0")
                .contains("var autoContactFrom = [", "\"formId\":\"everywhere\"",
                    "\"formId\":\"docs\"", "\"routeType\":\"page\"")
                .doesNotContain("unrouted", "hidden", "untyped");
            assertThat(render(engine, "/about")).contains("\"formId\":\"everywhere\"")
                .doesNotContain("\"formId\":\"docs\"");
        }
    }
}
