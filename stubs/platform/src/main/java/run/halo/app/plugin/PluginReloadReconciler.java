package run.halo.app.plugin;

import java.util.HashMap;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * Platform stand-in: reloads a plugin whose Plugin extension carries the annotation
 * plugin.halo.run/reload, and takes the annotation off.
 */
@Component
@RequiredArgsConstructor
public class PluginReloadReconciler implements Reconciler<Reconciler.Request> {

    static final String RELOAD_ANNOTATION = "plugin.halo.run/reload";

    private final ExtensionClient client;

    private final PluginHost pluginHost;

    @Override
    public Result reconcile(Request request) {
        client.fetch(Plugin.class, request.name())
            .filter(plugin -> plugin.getMetadata().getAnnotations() != null
                && plugin.getMetadata().getAnnotations().containsKey(RELOAD_ANNOTATION))
            .ifPresent(plugin -> {
                var annotations = new HashMap<>(plugin.getMetadata().getAnnotations());
                annotations.remove(RELOAD_ANNOTATION);
                plugin.getMetadata().setAnnotations(annotations);
                client.update(plugin);
                pluginHost.reload(request.name());
            });
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Plugin()).syncAllOnStart(false).build();
    }
}
