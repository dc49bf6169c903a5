package run.halo.app.core.extension;

import java.net.URI;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: an installed plugin. The plugin host keeps one for each plugin it loads,
 * with the annotations of its descriptor, and reloads it when the annotation
 * plugin.halo.run/reload is set.
 */
@GVK(group = "plugin.halo.run", version = "v1alpha1", kind = "Plugin", plural = "plugins",
    singular = "plugin")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Plugin extends AbstractExtension {

    private PluginSpec spec = new PluginSpec();

    private PluginStatus status;

    /**
     * What the plugin is and whether it should run.
     */
    @Data
    public static class PluginSpec {
        private String displayName;
        private String version;
        private Boolean enabled;
    }

    /**
     * Where the host is with the plugin, and where it was loaded from.
     */
    @Data
    public static class PluginStatus {
        private Phase phase;
        private URI loadLocation;
    }

    /**
     * The plugin's state in the host.
     */
    public enum Phase {
        STARTING,
        STARTED,
        FAILED
    }
}
