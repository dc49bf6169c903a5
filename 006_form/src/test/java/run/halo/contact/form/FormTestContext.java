package run.halo.contact.form;

import java.util.List;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.server.WebFilter;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.Counter;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.extension.endpoint.EndpointRegistry;
import run.halo.app.core.extension.endpoint.ExtensionEndpoints;
import run.halo.app.core.extension.notification.Notification;
import run.halo.app.core.extension.notification.Reason;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.DefaultExtensionClient;
import run.halo.app.extension.DefaultReactiveExtensionClient;
import run.halo.app.extension.DefaultSchemeManager;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.controller.ControllerManager;
import run.halo.app.extension.router.selector.LabelCriteriaPredicateConverter;
import run.halo.app.infra.DefaultExternalUrlSupplier;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.RateLimiterConfiguration;
import run.halo.app.notification.DefaultNotificationCenter;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.theme.dialect.HeadDialect;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

/**
 * The plugin's context as the host builds it, over the platform stand-in's beans, with the
 * kinds registered as start() registers them once its licence check has passed.
 */
final class FormTestContext {

    private FormTestContext() {
    }

    static AnnotationConfigApplicationContext create() {
        var context = new AnnotationConfigApplicationContext();
        context.registerBean(LabelCriteriaPredicateConverter.class);
        context.register(ExtensionStore.class, DefaultSchemeManager.class,
            DefaultExtensionClient.class, DefaultReactiveExtensionClient.class,
            DefaultNotificationCenter.class, DefaultExternalUrlSupplier.class,
            ExternalLinkProcessor.class, RateLimiterConfiguration.class, ControllerManager.class,
            HeadDialect.class);
        context.registerBean(ExtensionGetter.class, () -> new ExtensionGetter() {
            @Override
            public <T> Flux<T> getExtensions(Class<T> type) {
                return Flux.fromIterable(context.getBeansOfType(type).values());
            }

            @Override
            public <T> Mono<T> getEnabledExtension(Class<T> type) {
                return getExtensions(type).next();
            }
        });
        context.registerBean(PluginContext.class,
            () -> new PluginContext("PluginContactForm", "1.0.0"));
        context.registerBean(AsyncAnnotationBeanPostProcessor.class);
        context.scan("run.halo.contact.form");
        context.refresh();
        var schemeManager = context.getBean(SchemeManager.class);
        List.of(User.class, Counter.class, Subscription.class, Notification.class,
            Reason.class, FormTemplate.class,
            Entry.class).forEach(schemeManager::register);
        return context;
    }

    /**
     * The generic extension API and the plugin's endpoints, as the server serves them, behind
     * the given filters.
     */
    static WebTestClient webClient(AnnotationConfigApplicationContext context,
        WebFilter... filters) {
        var endpoints = context.getBeansOfType(CustomEndpoint.class).values().stream()
            .map(EndpointRegistry::nest)
            .reduce(RouterFunction::and).orElseThrow();
        return WebTestClient.bindToRouterFunction(endpoints.and(new ExtensionEndpoints(
            context.getBean(SchemeManager.class), context.getBean(ReactiveExtensionClient.class))))
            .webFilter(filters).build();
    }

    static void post(WebTestClient client, String plural, String json) {
        client.post().uri("/apis/form.halo.run/v1alpha1/" + plural)
            .contentType(MediaType.APPLICATION_JSON).bodyValue(json)
            .exchange().expectStatus().isOk();
    }

    static <E extends Extension> List<E> list(
        AnnotationConfigApplicationContext context, Class<E> type) {
        return context.getBean(ExtensionClient.class).list(type, null, null);
    }
}
