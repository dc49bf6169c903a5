package run.halo.app.plugin;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Platform stand-in: the folder of the plugins' files, under the work folder.
 */
public interface PluginsRootGetter extends Supplier<Path> {
}
