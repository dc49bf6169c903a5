package run.halo.app.migration;

import java.time.Instant;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * Platform stand-in: a backup of the site's extensions; the backup runner writes its file under
 * the backup root and sets its phase.
 */
@GVK(group = "migration.halo.run", version = "v1alpha1", kind = "Backup", plural = "backups",
    singular = "backup")
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class Backup extends AbstractExtension {

    private Spec spec = new Spec();

    private Status status = new Status();

    /**
     * The archive format and when the backup is deleted.
     */
    @Data
    public static class Spec {
        private String format;
        private Instant expiresAt;
    }

    /**
     * How far the backup is, and its file name under the backup root once written.
     */
    @Data
    public static class Status {
        private Phase phase;
        private String filename;
    }

    /**
     * The phases of a backup.
     */
    public enum Phase {
        PENDING, RUNNING, SUCCEEDED, FAILED
    }
}
