package run.halo.app.plugin;

import java.util.function.Consumer;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.extension.endpoint.EndpointRegistry;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.controller.ControllerManager;
import run.halo.app.theme.finders.FinderRegistry;

/**
 * Builds a plugin's context as the plugin host does and joins it to the server, but in place of
 * the plugin's start() (whose licence check refuses here) runs only what start() does after the
 * check: the registration of the plugin's kinds.
 */
public final class PluginTestHost {

    private PluginTestHost() {
    }

    @SuppressWarnings("unchecked")
    public static AnnotationConfigApplicationContext startBehindTheCheck(
        ConfigurableApplicationContext server, String name, Class<?> pluginClass,
        Consumer<SchemeManager> registerKinds) {
        var multicaster = new PluginHost.ForwardedEventMulticaster();
        var context = new AnnotationConfigApplicationContext();
        context.setParent(server);
        context.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        multicaster.setBeanFactory(context.getBeanFactory());
        context.getBeanFactory().registerSingleton(
            AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME, multicaster);
        context.registerBean(PluginContext.class, () -> new PluginContext(name, "1.0.0"));
        context.registerBean(ReactiveSettingFetcher.class, () -> new DefaultReactiveSettingFetcher(
            server.getBean(ReactiveExtensionClient.class), name + "-configmap"));
        context.scan(pluginClass.getPackageName());
        context.refresh();
        registerKinds.accept(server.getBean(SchemeManager.class));

        var endpoints = server.getBean(EndpointRegistry.class);
        context.getBeansOfType(CustomEndpoint.class).values()
            .forEach(endpoint -> endpoints.add(EndpointRegistry.nest(endpoint)));
        context.getBeansOfType(RouterFunction.class).values()
            .forEach(route -> endpoints.add((RouterFunction<ServerResponse>) route));
        server.getBean(FinderRegistry.class).register(context);
        server.getBean(ControllerManager.class).start(context);
        server.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
            if (!(event instanceof ApplicationContextEvent)) {
                multicaster.forward(event);
            }
        });
        server.getBean(ExtensionStore.class).watch(ConfigMap.class, changed -> {
            if (changed.equals(name + "-configmap")) {
                multicaster.forward(new PluginConfigUpdatedEvent(server));
            }
        });
        return context;
    }
}
