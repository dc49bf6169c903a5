package run.halo.migration.reconciler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.exception.SchemeNotFoundException;
import run.halo.app.migration.Backup;
import run.halo.migration.BackupPlugin;
import run.halo.migration.extension.CronBackup;

/**
 * The plugin's start and stop, and the steps of the cron backup reconciler behind its licence
 * check.
 */
class CronBackupReconcilerTest {

    @TempDir
    Path workDir;

    private AnnotationConfigApplicationContext context;

    private ExtensionClient client;

    private CronBackupReconciler reconciler;

    @BeforeEach
    void setUp() {
        context = MigrationTestContext.create(workDir);
        client = context.getBean(ExtensionClient.class);
        reconciler = context.getBean(CronBackupReconciler.class);
    }

    @AfterEach
    void close() {
        context.close();
    }

    private CronBackup cronBackup() {
        var cronBackup = new CronBackup();
        cronBackup.setMetadata(new Metadata());
        cronBackup.getMetadata().setName("daily");
        client.create(cronBackup);
        return client.fetch(CronBackup.class, "daily").orElseThrow();
    }

    @Test
    void startAndEveryPassAreRefusedWithoutLicenceAndStopDropsTheKinds() {
        assertThatThrownBy(() -> context.getBean(BackupPlugin.class).start())
            .hasMessage("Refuse to start plugin due to invalid license.");
        assertThatThrownBy(() -> reconciler.reconcile(new Reconciler.Request("daily")))
            .hasMessage("Refuse to start plugin due to invalid license.");

        context.getBean(BackupPlugin.class).stop();
        context.getBean(BackupPlugin.class).stop();
        assertThatThrownBy(() -> context.getBean(SchemeManager.class).get(CronBackup.class))
            .isInstanceOf(SchemeNotFoundException.class);
    }

    @Test
    void makesABackupThatExpiresAndItsSynchronization() {
        var cronBackup = cronBackup();
        cronBackup.getSpec().getBackupConfig().setExpiration("7d");
        cronBackup.getSpec().getSyncConfig().setStoragePolicyName("local");
        reconciler.setClock(Clock.fixed(Instant.parse("2025-01-01T00:00:00Z"), ZoneOffset.UTC));

        var backup = reconciler.createBackup(cronBackup);
        client.create(backup);
        var sync = reconciler.createBackupSyncer(cronBackup, backup);

        assertThat(backup.getMetadata().getName()).startsWith("cron-backup-");
        assertThat(backup.getSpec().getFormat()).isEqualTo("zip");
        assertThat(backup.getSpec().getExpiresAt()).isEqualTo("2025-01-08T00:00:00Z");
        assertThat(sync.getSpec().getBackupName()).isEqualTo(backup.getMetadata().getName());
        assertThat(sync.getSpec().getStoragePolicyName()).isEqualTo("local");
        assertThat(sync.getMetadata().getLabels())
            .containsEntry(CronBackupReconciler.CRON_BACKUP_NAME_ANNO, "daily");
    }

    @Test
    void keepsTheFailureSubscribersInStep() {
        var cronBackup = cronBackup();
        reconciler.createNotificationSubscription(cronBackup, Set.of("ann", "bob"));
        client.update(cronBackup);

        reconciler.createNotificationSubscription(
            client.fetch(CronBackup.class, "daily").orElseThrow(), Set.of("bob", "cid"));

        assertThat(client.list(Subscription.class, null, null))
            .extracting(s -> s.getSpec().getSubscriber().getName())
            .containsExactlyInAnyOrder("bob", "cid");
    }

    @Test
    void trimsTheBackupHistoryToItsLimits() {
        var cronBackup = cronBackup();
        cronBackup.getSpec().getBackupConfig().setSuccessfulBackupHistoryLimit(1);
        for (var name : new String[] {"ok1", "bad1", "ok2", "running"}) {
            var backup = new Backup();
            backup.setMetadata(new Metadata());
            backup.getMetadata().setName(name);
            backup.getMetadata().setLabels(
                Map.of(CronBackupReconciler.CRON_BACKUP_NAME_ANNO, "daily"));
            backup.getStatus().setPhase(name.startsWith("ok") ? Backup.Phase.SUCCEEDED
                : name.startsWith("bad") ? Backup.Phase.FAILED : null);
            client.create(backup);
        }

        reconciler.cleanupBackups(cronBackup);

        assertThat(client.list(Backup.class, null, null))
            .extracting(b -> b.getMetadata().getName())
            .containsExactlyInAnyOrder("bad1", "ok2", "running");
    }
}
