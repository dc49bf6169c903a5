package run.halo.app.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.UrlResource;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.yaml.snakeyaml.Yaml;
import reactor.core.scheduler.Schedulers;
import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.extension.endpoint.EndpointRegistry;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerManager;
import run.halo.app.theme.finders.FinderRegistry;

/**
 * Platform stand-in: the plugin host. Once the server is ready it finds every BasePlugin class
 * on the classpath outside run.halo.app, gives each its own application context (a child of the
 * server's, scanning the plugin's package, with its PluginContext from the plugin.yaml beside
 * it and its setting fetcher) and calls start(). A plugin whose start() throws is logged as
 * failed and its context closed. A started plugin's endpoints, router functions, reconcilers
 * and listeners join the server, and a change of its settings ConfigMap is told to it as a
 * PluginConfigUpdatedEvent, and its folder static/ is served at
 * /plugins/{name}/assets/static/; stop() runs on shutdown. Each plugin is kept as a Plugin
 * extension (annotations from its descriptor, phase STARTED or FAILED, load location), and
 * {@link #reload(String)} starts it again.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PluginHost {

    private static final ThreadLocal<Boolean> FORWARDING = ThreadLocal.withInitial(() -> false);

    private final ControllerManager controllerManager;

    private final EndpointRegistry endpointRegistry;

    private final ReactiveExtensionClient client;

    private final FinderRegistry finderRegistry;

    private final ExtensionClient extensionClient;

    private final ExtensionStore store;

    private final List<StartedPlugin> started = new CopyOnWriteArrayList<>();

    private final Map<String, Class<?>> pluginClasses = new ConcurrentHashMap<>();

    private ApplicationContext parent;

    @EventListener(ApplicationReadyEvent.class)
    @Order(100)
    public void startPlugins(ApplicationReadyEvent event) {
        parent = event.getApplicationContext();
        var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(BasePlugin.class));
        for (var candidate : scanner.findCandidateComponents("run.halo")) {
            if (candidate.getBeanClassName().startsWith("run.halo.app.")) {
                continue;
            }
            startPlugin(event.getApplicationContext(),
                ClassUtils.resolveClassName(candidate.getBeanClassName(), null));
        }
    }

    private void startPlugin(ApplicationContext parent, Class<?> pluginClass) {
        var context = context(parent, pluginClass);
        try {
            context.refresh();
            context.getBean(BasePlugin.class).start();
        } catch (RuntimeException e) {
            log.error("The {} failed to start: {}", context.getDisplayName(), e.getMessage());
            context.close();
            record(pluginClass, Plugin.Phase.FAILED);
            return;
        }
        join(pluginClass, context);
    }

    /**
     * The plugin's own context, not yet refreshed: a child of the server's, scanning the
     * plugin's package, with its PluginContext and setting fetcher.
     */
    @SuppressWarnings("unchecked")
    AnnotationConfigApplicationContext context(ApplicationContext parent, Class<?> pluginClass) {
        Map<String, Object> descriptor = descriptor(pluginClass);
        var metadata = (Map<String, Object>) descriptor.get("metadata");
        var spec = (Map<String, Object>) descriptor.get("spec");
        String name = (String) metadata.get("name");
        pluginClasses.put(name, pluginClass);
        var pluginContext = new PluginContext(name, String.valueOf(spec.get("version")));
        var context = new AnnotationConfigApplicationContext();
        context.setParent(parent);
        context.setDisplayName("plugin " + name);
        // Scanned classes are named by their full class name, so that a @Bean method may share
        // the simple name of its class.
        context.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        var multicaster = new ForwardedEventMulticaster();
        // The plugin's ApplicationListener beans are found through its bean factory.
        multicaster.setBeanFactory(context.getBeanFactory());
        context.getBeanFactory().registerSingleton(
            AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME, multicaster);
        context.registerBean(PluginContext.class, () -> pluginContext);
        // @Async methods of the plugin run on a task executor, off the caller's thread.
        context.registerBean(AsyncAnnotationBeanPostProcessor.class);
        context.registerBean(ReactiveSettingFetcher.class,
            () -> new DefaultReactiveSettingFetcher(client, configMapName(spec, name)));
        context.scan(pluginClass.getPackageName());
        return context;
    }

    private static String configMapName(Map<String, Object> spec, String name) {
        return (String) Objects.requireNonNullElse(spec.get("configMapName"),
            name + "-configmap");
    }

    /**
     * Joins a started plugin's context to the server.
     */
    @SuppressWarnings("unchecked")
    void join(Class<?> pluginClass, AnnotationConfigApplicationContext context) {
        var pluginContext = context.getBean(PluginContext.class);
        String name = pluginContext.getName();
        String configMapName = configMapName(
            (Map<String, Object>) descriptor(pluginClass).get("spec"), name);
        List<RouterFunction<ServerResponse>> routes = new ArrayList<>();
        context.getBeansOfType(CustomEndpoint.class).values()
            .forEach(endpoint -> routes.add(EndpointRegistry.nest(endpoint)));
        context.getBeansOfType(RouterFunction.class).values()
            .forEach(route -> routes.add((RouterFunction<ServerResponse>) route));
        try {
            // The plugin's static files, from the folder static/ beside its descriptor.
            routes.add(RouterFunctions.resources("/plugins/" + name + "/assets/static/**",
                new UrlResource(resource(pluginClass, "static/"))));
        } catch (IOException e) {
            log.warn("Plugin {} has no static files: {}", name, e.getMessage());
        }
        routes.forEach(endpointRegistry::add);
        finderRegistry.register(context);
        List<Controller> controllers = controllerManager.start(context);
        started.add(new StartedPlugin(name, context, routes, controllers));
        Runnable unwatch = store.watch(ConfigMap.class, changed -> {
            if (changed.equals(configMapName)) {
                tell(context, new PluginConfigUpdatedEvent(this));
            }
        });
        context.getDefaultListableBeanFactory().registerDisposableBean("configWatch", unwatch::run);
        record(pluginClass, Plugin.Phase.STARTED);
        log.info("Plugin {} {} started", name, pluginContext.getVersion());
    }

    /**
     * Stops the plugin where it runs and starts it again.
     */
    public void reload(String name) {
        Class<?> pluginClass = pluginClasses.get(name);
        if (pluginClass == null) {
            return;
        }
        record(pluginClass, Plugin.Phase.STARTING);
        started.stream().filter(p -> p.name().equals(name)).forEach(this::stop);
        startPlugin(parent, pluginClass);
    }

    @SuppressWarnings("unchecked")
    private void record(Class<?> pluginClass, Plugin.Phase phase) {
        Map<String, Object> descriptor = descriptor(pluginClass);
        var metadata = (Map<String, Object>) descriptor.get("metadata");
        var spec = (Map<String, Object>) descriptor.get("spec");
        String name = (String) metadata.get("name");
        Plugin plugin = extensionClient.fetch(Plugin.class, name).orElseGet(() -> {
            Plugin created = new Plugin();
            created.setMetadata(new Metadata());
            created.getMetadata().setName(name);
            created.getMetadata().setAnnotations((Map<String, String>) metadata.get("annotations"));
            created.getSpec().setEnabled(true);
            return created;
        });
        plugin.getSpec().setDisplayName((String) spec.get("displayName"));
        plugin.getSpec().setVersion(String.valueOf(spec.get("version")));
        plugin.setStatus(new Plugin.PluginStatus());
        plugin.getStatus().setPhase(phase);
        try {
            plugin.getStatus().setLoadLocation(
                pluginClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (plugin.getMetadata().getVersion() == null) {
            extensionClient.create(plugin);
        } else {
            extensionClient.update(plugin);
        }
    }

    /**
     * The application contexts of the started plugins.
     */
    public List<ApplicationContext> contexts() {
        return started.stream().map(p -> (ApplicationContext) p.context()).toList();
    }

    private static URL resource(Class<?> pluginClass, String path) throws IOException {
        URL base = pluginClass.getProtectionDomain().getCodeSource().getLocation();
        URL url = new URL(base, path);
        if ("jar".equals(base.getProtocol()) || base.getPath().endsWith(".jar")) {
            url = new URL("jar:" + base.toString().replaceFirst("^jar:", "")
                .replaceFirst("!/$", "") + "!/" + path);
        }
        return url;
    }

    private static Map<String, Object> descriptor(Class<?> pluginClass) {
        try {
            URL url = resource(pluginClass, "plugin.yaml");
            try (InputStream in = url.openStream()) {
                return new Yaml().load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("No plugin.yaml beside " + pluginClass.getName(), e);
        }
    }

    /**
     * Hands every server event on to the started plugins, off the event loop; events of a
     * plugin's own context go to that plugin only.
     */
    @EventListener
    public void forward(ApplicationEvent event) {
        if (started.isEmpty() || FORWARDING.get()) {
            return;
        }
        offTheEventLoop(() -> started.stream()
            .filter(p -> !(event instanceof ApplicationContextEvent ce)
                || ce.getApplicationContext() == p.context())
            .forEach(p -> deliver(p.context(), event)));
    }

    private static void tell(AnnotationConfigApplicationContext context, ApplicationEvent event) {
        offTheEventLoop(() -> deliver(context, event));
    }

    private static void deliver(ApplicationContext context, ApplicationEvent event) {
        FORWARDING.set(true);
        try {
            context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME,
                ForwardedEventMulticaster.class).forward(event);
        } finally {
            FORWARDING.set(false);
        }
    }

    private static void offTheEventLoop(Runnable delivery) {
        if (Schedulers.isInNonBlockingThread()) {
            Schedulers.boundedElastic().schedule(delivery);
        } else {
            delivery.run();
        }
    }

    @EventListener(ContextClosedEvent.class)
    public void stopPlugins(ContextClosedEvent event) {
        if (event.getApplicationContext().getParent() != null) {
            return;
        }
        started.forEach(this::stop);
    }

    private void stop(StartedPlugin plugin) {
        started.remove(plugin);
        plugin.routes().forEach(endpointRegistry::remove);
        plugin.controllers().forEach(Controller::close);
        try {
            plugin.context().getBean(BasePlugin.class).stop();
        } catch (RuntimeException e) {
            log.warn("Plugin {} failed to stop", plugin.name(), e);
        }
        plugin.context().close();
    }

    private record StartedPlugin(String name, AnnotationConfigApplicationContext context,
                                 List<RouterFunction<ServerResponse>> routes,
                                 List<Controller> controllers) {
    }

    /**
     * Delivers events to the plugin's listeners only when the host forwards them, so that an
     * event published in the plugin reaches its listeners once, through the server.
     */
    static class ForwardedEventMulticaster extends SimpleApplicationEventMulticaster {

        @Override
        public void multicastEvent(ApplicationEvent event,
            org.springframework.core.ResolvableType eventType) {
            if (FORWARDING.get()) {
                super.multicastEvent(event, eventType);
            }
        }

        void forward(ApplicationEvent event) {
            super.multicastEvent(event, null);
        }
    }
}
