package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import org.junit.jupiter.api.Test;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.exception.SchemeNotFoundException;
import run.halo.contact.form.formtemplate.FormTemplate;

class ContactFormPluginTest {

    @Test
    void startIsRefusedWithoutLicence() {
        try (var context = FormTestContext.create()) {
            assertThatThrownBy(() -> context.getBean(ContactFormPlugin.class).start())
                .hasMessage("Refuse to start plugin due to invalid license.");
        }
    }

    @Test
    void stopDropsTheKindsAndThePluginsRateLimiters() {
        try (var context = FormTestContext.create()) {
            var limiters = context.getBean(RateLimiterRegistry.class);
            limiters.rateLimiter("form-submit:10.0.0.1");
            limiters.rateLimiter("other");
            context.getBean(RateLimiterKeyRegistry.class).register("form-submit:10.0.0.1");

            context.getBean(ContactFormPlugin.class).stop();

            assertThat(limiters.getAllRateLimiters()).extracting(r -> r.getName())
                .containsExactly("other");
            assertThat(context.getBean(RateLimiterKeyRegistry.class).getAllKeys()).isEmpty();
            assertThatThrownBy(() -> context.getBean(SchemeManager.class).get(FormTemplate.class))
                .isInstanceOf(SchemeNotFoundException.class);
        }
    }
}
