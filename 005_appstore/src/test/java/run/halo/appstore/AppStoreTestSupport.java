package run.halo.appstore;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.Plugin;
import run.halo.app.core.extension.Theme;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.extension.endpoint.EndpointRegistry;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.DefaultExtensionClient;
import run.halo.app.extension.DefaultReactiveExtensionClient;
import run.halo.app.extension.DefaultSchemeManager;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.Secret;
import run.halo.app.extension.router.selector.LabelCriteriaPredicateConverter;
import run.halo.app.infra.DefaultExternalUrlSupplier;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.SystemInfoGetter;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.DefaultReactiveSettingFetcher;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.appstore.config.BuildInfoProperties;
import run.halo.stub.store.StoreServer;

/**
 * The app store module as the plugin host wires it, over the platform's in-memory store on Halo
 * 2.22.0, against the store stand-in and a licence server that refuses every call.
 */
public abstract class AppStoreTestSupport {

    protected static final String API = "/apis/console.api.appstore.halo.run/v1alpha1";

    protected static final String TOKEN = "pat-demo-token";

    @TempDir
    Path workDir;

    protected StoreServer store;

    private HttpServer licenseServer;

    protected AnnotationConfigApplicationContext context;

    protected ExtensionClient client;

    protected WebTestClient web;

    /**
     * The store the module talks to; a test may hand in one whose account has bought apps.
     */
    protected StoreServer storeServer() {
        return new StoreServer();
    }

    @BeforeEach
    void startModule() throws Exception {
        store = storeServer();
        int storePort = store.start(0);
        licenseServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        licenseServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        licenseServer.start();

        var schemeManager = new DefaultSchemeManager();
        var extensionStore = new ExtensionStore(schemeManager,
            new LabelCriteriaPredicateConverter<Extension>());
        client = new DefaultExtensionClient(extensionStore);
        var reactiveClient = new DefaultReactiveExtensionClient(extensionStore);
        for (var kind : new Class<?>[] {Plugin.class, Theme.class, ConfigMap.class, Secret.class,
            run.halo.app.license.Activation.class}) {
            schemeManager.register(kind.asSubclass(Extension.class));
        }
        context = new AnnotationConfigApplicationContext();
        context.registerBean(SchemeManager.class, () -> schemeManager);
        context.registerBean(ExtensionClient.class, () -> client);
        context.registerBean(ReactiveExtensionClient.class, () -> reactiveClient);
        context.registerBean(SystemInfoGetter.class,
            () -> () -> Mono.just(new SystemInfoGetter.SystemInfo("2.22.0")));
        context.registerBean(PluginsRootGetter.class, () -> () -> workDir);
        var externalUrl = new DefaultExternalUrlSupplier("");
        context.registerBean(ExternalUrlSupplier.class, () -> externalUrl);
        context.registerBean(PluginContext.class,
            () -> new PluginContext("app-store-integration", "1.0.0"));
        context.registerBean(ReactiveSettingFetcher.class,
            () -> new DefaultReactiveSettingFetcher(reactiveClient,
                "app-store-integration-configmap"));
        context.registerBean("buildInfoProperties", BuildInfoProperties.class,
            () -> new BuildInfoProperties("http://localhost:" + storePort,
                "http://localhost:" + licenseServer.getAddress().getPort()));
        context.scan("run.halo.appstore");
        context.refresh();
        context.getBean(BasePlugin.class).start();
        RouterFunction<ServerResponse> routes = context.getBeansOfType(CustomEndpoint.class)
            .values().stream().map(EndpointRegistry::nest).reduce(RouterFunction::and)
            .orElseThrow();
        web = WebTestClient.bindToRouterFunction(routes).build();
    }

    @AfterEach
    void stopModule() {
        context.getBean(BasePlugin.class).stop();
        context.close();
        store.stop();
        licenseServer.stop(0);
    }

    protected void bindToken() {
        web.put().uri(API + "/accounts/-/token").bodyValue(Map.of("token", TOKEN)).exchange()
            .expectStatus().isOk();
    }

    protected void setOfflineMode(boolean offline) {
        var configMap = new ConfigMap();
        configMap.setMetadata(new Metadata());
        configMap.getMetadata().setName("app-store-integration-configmap");
        configMap.setData(Map.of("basic", "{\"offlineMode\":" + offline + "}"));
        client.create(configMap);
    }

    /**
     * Installs a plugin or theme bound to a Store application, with extra annotations.
     */
    protected void install(AbstractExtension extension, String name, String storeAppName,
        Map<String, String> annotations) {
        var metadata = new Metadata();
        metadata.setName(name);
        var all = new HashMap<>(annotations);
        all.put("store.halo.run/app-id", storeAppName);
        metadata.setAnnotations(all);
        extension.setMetadata(metadata);
        client.create(extension);
    }

    protected static Plugin plugin(String version) {
        var plugin = new Plugin();
        plugin.getSpec().setVersion(version);
        plugin.getSpec().setEnabled(true);
        return plugin;
    }

    protected static Theme theme(String version) {
        var theme = new Theme();
        theme.getSpec().setVersion(version);
        return theme;
    }
}
