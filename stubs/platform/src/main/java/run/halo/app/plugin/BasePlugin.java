package run.halo.app.plugin;

/**
 * Platform stand-in: the start class of a plugin; the host calls start() once its context is up
 * and stop() when the server shuts down.
 */
public class BasePlugin {

    protected final PluginContext context;

    public BasePlugin(PluginContext pluginContext) {
        this.context = pluginContext;
    }

    public void start() {
    }

    public void stop() {
    }

    public void delete() {
    }
}
