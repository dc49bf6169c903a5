package run.halo.migration.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.migration.Backup;

/**
 * One upload of a backup's file to an attachment storage policy, and how it went.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "migration.halo.run",
    version = "v1alpha1",
    kind = "Synchronization",
    singular = "synchronization",
    plural = "synchronizations")
public class Synchronization extends AbstractExtension {

    private Spec spec = new Spec();

    private Status status = new Status();

    @Data
    public static class Spec {

        private String backupName;

        private String cronBackupName;

        private String storagePolicyName;

        private String storageGroupName;
    }

    @Data
    public static class Status {

        private Phase phase;

        private String failureReason;

        private String failureMessage;

        private Instant startTimestamp;

        private Instant completionTimestamp;

        private String attachmentName;

        private Backup.Phase lastProbeBackupPhase;
    }

    public enum Phase {
        PENDING,
        RUNNING,
        SUCCEEDED,
        FAILED
    }
}
