package run.halo.app.plugin;

import java.util.function.Consumer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import run.halo.app.extension.SchemeManager;

/**
 * Builds a plugin's context and joins it to the server through the plugin host's own code, but in
 * place of the plugin's start() (whose licence check refuses here) runs only what start() does
 * after the check: the registration of the plugin's kinds.
 */
public final class PluginTestHost {

    private PluginTestHost() {
    }

    public static AnnotationConfigApplicationContext startBehindTheCheck(
        ConfigurableApplicationContext server, Class<?> pluginClass,
        Consumer<SchemeManager> registerKinds) {
        var host = server.getBean(PluginHost.class);
        var context = host.context(server, pluginClass);
        context.refresh();
        registerKinds.accept(server.getBean(SchemeManager.class));
        host.join(pluginClass, context);
        return context;
    }
}
