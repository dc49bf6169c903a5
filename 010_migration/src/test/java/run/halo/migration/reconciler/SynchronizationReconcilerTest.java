package run.halo.migration.reconciler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.awaitility.Awaitility.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.core.extension.notification.Notification;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.migration.Backup;
import run.halo.app.migration.BackupReconciler;
import run.halo.migration.extension.CronBackup;
import run.halo.migration.extension.Synchronization;

class SynchronizationReconcilerTest {

    @TempDir
    Path workDir;

    private AnnotationConfigApplicationContext context;

    private ExtensionClient client;

    @BeforeEach
    void setUp() {
        context = MigrationTestContext.create(workDir);
        client = context.getBean(ExtensionClient.class);
    }

    @AfterEach
    void close() {
        context.close();
    }

    private void backup(String name, Backup.Phase phase) {
        var backup = new Backup();
        backup.setMetadata(new Metadata());
        backup.getMetadata().setName(name);
        backup.getStatus().setPhase(phase);
        client.create(backup);
    }

    private void sync(String name, String backup, Synchronization.Phase phase) {
        var sync = new Synchronization();
        sync.setMetadata(new Metadata());
        sync.getMetadata().setName(name);
        sync.getMetadata().setLabels(Map.of(CronBackupReconciler.CRON_BACKUP_NAME_ANNO, "daily"));
        sync.getSpec().setBackupName(backup);
        sync.getSpec().setCronBackupName("daily");
        sync.getSpec().setStoragePolicyName("local");
        sync.getSpec().setStorageGroupName("backups");
        sync.getStatus().setPhase(phase);
        client.create(sync);
    }

    private Reconciler.Result reconcile(String name) {
        return context.getBean(SynchronizationReconciler.class)
            .reconcile(new Reconciler.Request(name));
    }

    private Synchronization.Status status(String name) {
        return client.fetch(Synchronization.class, name).orElseThrow().getStatus();
    }

    @Test
    void uploadsAFinishedBackupAsAnAttachmentAndCleansItUp() throws Exception {
        backup("nightly", null);
        context.getBean(BackupReconciler.class).reconcile(new Reconciler.Request("nightly"));
        sync("upload", "nightly", null);

        reconcile("upload");

        var status = status("upload");
        assertThat(status.getPhase()).isEqualTo(Synchronization.Phase.SUCCEEDED);
        assertThat(status.getCompletionTimestamp()).isAfterOrEqualTo(status.getStartTimestamp());
        var attachment = client.fetch(Attachment.class, status.getAttachmentName()).orElseThrow();
        assertThat(attachment.getSpec().getOwnerName())
            .isEqualTo("plugin-virtual-account-migration");
        assertThat(attachment.getSpec().getGroupName()).isEqualTo("backups");
        assertThat(workDir.resolve("attachments/local/nightly.zip"))
            .hasSameBinaryContentAs(workDir.resolve("backups/nightly.zip"));

        client.delete(client.fetch(Synchronization.class, "upload").orElseThrow());
        reconcile("upload");
        assertThat(client.fetch(Synchronization.class, "upload")).isEmpty();
        assertThat(client.fetch(Attachment.class, status.getAttachmentName())).isEmpty();
    }

    @Test
    void waitsForTheBackupAndFailsWhenItIsMissingOrFailed() {
        backup("running", Backup.Phase.RUNNING);
        backup("broken", Backup.Phase.FAILED);
        sync("waiting", "running", null);
        sync("orphan", "gone", null);
        sync("doomed", "broken", null);

        assertThat(reconcile("waiting")).isEqualTo(new Reconciler.Result(true, Duration.ofSeconds(5)));
        assertThat(status("waiting").getPhase()).isEqualTo(Synchronization.Phase.PENDING);
        assertThat(status("waiting").getLastProbeBackupPhase()).isEqualTo(Backup.Phase.RUNNING);
        reconcile("orphan");
        reconcile("doomed");
        assertThat(status("orphan").getFailureReason()).isEqualTo("BackupNotFound");
        assertThat(status("doomed").getPhase()).isEqualTo(Synchronization.Phase.FAILED);
        assertThat(status("doomed").getFailureReason()).isEqualTo("BackupFailed");
    }

    @Test
    void notifiesTheFailureSubscribersOnce() {
        var cronBackup = new CronBackup();
        cronBackup.setMetadata(new Metadata());
        context.getBean(CronBackupReconciler.class)
            .createNotificationSubscription(cronBackup, Set.of("ann"));
        sync("orphan", "gone", null);

        reconcile("orphan");
        await().until(() -> client.fetch(Synchronization.class, "orphan").orElseThrow()
            .getMetadata().getAnnotations() != null);
        reconcile("orphan");

        assertThat(client.list(Notification.class, null, null))
            .extracting(n -> n.getSpec().getRecipient(), n -> n.getSpec().getTitle())
            .containsExactly(tuple("ann", "备份：gone"));
    }

    @Test
    void trimsTheCronBackupsHistoryToItsLimits() {
        var cronBackup = new CronBackup();
        cronBackup.setMetadata(new Metadata());
        cronBackup.getMetadata().setName("daily");
        cronBackup.getSpec().getSyncConfig().setSuccessfulSyncHistoryLimit(1);
        cronBackup.getSpec().getSyncConfig().setFailedSyncHistoryLimit(1);
        client.create(cronBackup);
        backup("broken", Backup.Phase.FAILED);
        sync("ok1", "a", Synchronization.Phase.SUCCEEDED);
        sync("ok2", "a", Synchronization.Phase.SUCCEEDED);
        sync("bad1", "a", Synchronization.Phase.FAILED);
        sync("fresh", "a", null);
        sync("last", "broken", null);

        reconcile("last");

        assertThat(client.list(Synchronization.class, null, null))
            .extracting(s -> s.getMetadata().getName())
            .containsExactlyInAnyOrder("ok2", "fresh", "last");
    }
}
