/*
 * Defines the CronBackup extension resource. Its spec holds a cron schedule with a timezone, a
 * suspend flag, a sync configuration and a backup configuration. Its status records the last and
 * next schedule times. Every nested object is created eagerly, so a freshly built instance never
 * has a null spec, status or sub-config.
 */
package run.halo.migration.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "migration.halo.run",
    version = "v1alpha1",
    kind = "CronBackup",
    singular = "cronbackup",
    plural = "cronbackups")
public class CronBackup extends AbstractExtension {

    public static final String OLD_NOTIFICATION_USERS_ANNO =
        "migration.halo.run/old-notification-users";

    private CronBackup.Spec spec = new Spec();

    private CronBackup.Status status = new Status();

    @Data
    public static class Spec {

        private String cron;

        private String timezone;

        private boolean suspend;

        private SyncConfig syncConfig = new SyncConfig();

        private BackupConfig backupConfig = new BackupConfig();
    }

    @Data
    public static class SyncConfig {

        private boolean disabled;

        private String storagePolicyName;

        private String storageGroupName;

        @Schema(minimum = "0")
        private int successfulSyncHistoryLimit;

        @Schema(minimum = "0")
        private int failedSyncHistoryLimit;

        private Set<String> failedNotificationUsers;
    }

    @Data
    public static class BackupConfig {

        /**
         * The format is "zip" unless it is set explicitly.
         */
        private String format = "zip";

        private String expiration;

        @Schema(minimum = "0")
        private int successfulBackupHistoryLimit;

        @Schema(minimum = "0")
        private int failedBackupHistoryLimit;
    }


    @Data
    public static class Status {

        /**
         * Both timestamps start out null until something writes them.
         */
        private Instant lastScheduledTimestamp;

        private Instant nextSchedulingTimestamp;
    }
}
