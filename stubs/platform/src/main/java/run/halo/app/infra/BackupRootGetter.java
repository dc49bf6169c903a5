package run.halo.app.infra;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Platform stand-in: the folder of the backups, under the work folder.
 */
public interface BackupRootGetter extends Supplier<Path> {
}
