package run.halo.app.plugin;

import lombok.Value;

/**
 * Platform stand-in: the name and version of a plugin, from its descriptor.
 */
@Value
public class PluginContext {
    String name;
    String version;
}
