/*
 * Drives each Synchronization through its lifecycle. It adds a finalizer, waits for the referenced
 * Backup to finish, then uploads the backup file as an attachment and records the outcome in the
 * status. While the backup is neither succeeded nor failed, the object is requeued every 5
 * seconds. Every terminal outcome returns doNotRetry, and failures also publish a
 * SynchronizationFailedEvent. Once a synchronization reaches a terminal phase, older ones of the
 * same cron backup, found by the shared label, are trimmed to that cron backup's history limits.
 * Deleting a synchronization removes its uploaded attachment before the finalizer is released.
 */
package run.halo.migration.reconciler;

import static org.springframework.util.StringUtils.hasText;
import static run.halo.app.extension.ExtensionUtil.addFinalizers;
import static run.halo.app.extension.ExtensionUtil.isDeleted;
import static run.halo.app.extension.ExtensionUtil.removeFinalizers;
import static run.halo.migration.reconciler.CronBackupReconciler.CRON_BACKUP_NAME_ANNO;

import java.time.Clock;
import java.time.Duration;
import java.util.LinkedList;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;

import run.halo.app.core.extension.attachment.Attachment;
import run.halo.app.core.extension.service.AttachmentService;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.BackupRootGetter;
import run.halo.app.migration.Backup;
import run.halo.app.plugin.PluginContext;
import run.halo.migration.SynchronizationFailedEvent;
import run.halo.migration.extension.CronBackup;
import run.halo.migration.extension.Synchronization;

@Component
@Slf4j
@RequiredArgsConstructor
class SynchronizationReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Finalizer that holds a deleted synchronization until its attachment has been removed.
     */
    private static final String FINALIZER_NAME = "attachment-cleaner";

    private final ExtensionClient client;

    private final AttachmentService attachmentService;

    private final PluginContext pluginContext;

    private final BackupRootGetter backupRoot;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Clock for the start and completion timestamps in the status; the package-level setter allows
     * replacing it.
     */
    @Setter(AccessLevel.PACKAGE)
    private Clock clock = Clock.systemDefaultZone();

    @Override
    public Result reconcile(Request request) {
        return client.fetch(Synchronization.class, request.name())
            .map(sync -> {
                var spec = sync.getSpec();
                var status = sync.getStatus();

                if (isDeleted(sync)) {
                    // clean up the synced attachment when the synchronization is deleted.
                    if (removeFinalizers(sync.getMetadata(), Set.of(FINALIZER_NAME))) {
                        var attachmentName = status.getAttachmentName();
                        if (hasText(attachmentName)) {
                            client.fetch(Attachment.class, attachmentName)
                                .ifPresent(client::delete);
                            log.info(
                                "Cleaned attachment {} in backup synchronization {}",
                                attachmentName, sync.getMetadata().getName()
                            );
                        }
                        // Saving persists the removed finalizer; an attachment that no longer
                        // exists is simply skipped.
                        client.update(sync);
                    }
                    return Result.doNotRetry();
                }

                // Saves only when the finalizer was newly added, so passes after the first cause
                // no extra update.
                if (addFinalizers(sync.getMetadata(), Set.of(FINALIZER_NAME))) {
                    client.update(sync);
                }

                // A FAILED or SUCCEEDED synchronization is final and is never uploaded again.
                if (hasSynced(sync)) {
                    return Result.doNotRetry();
                }
                var backupName = spec.getBackupName();


                var backup = client.fetch(Backup.class, backupName);
                if (backup.isPresent()) {
                    var result = tryToSynchronizeBackup(sync, backup.get());
                    // tryToSynchronizeBackup changes sync's status object in place, so this check
                    // sees its outcome; trimming runs only after a terminal phase, not while
                    // pending.
                    if (hasSynced(sync)) {
                        cleanupSynchronizations(sync.getSpec().getCronBackupName());
                    }
                    return result;
                }
                // backup not found or deleted
                log.info("Synchronization {} stopped because backup {} was not found or deleted",
                    sync.getMetadata().getName(), backupName);
                // A missing backup is terminal: the status becomes FAILED with reason
                // BackupNotFound, and the failure event is published.
                status.setPhase(Synchronization.Phase.FAILED);
                status.setFailureReason("BackupNotFound");
                status.setFailureMessage("The backup was not found or deleted.");
                updateStatus(sync.getMetadata().getName(), status);
                publishSyncFailedEvent(sync);
                return Result.doNotRetry();
            })
            .orElseGet(Result::doNotRetry);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new Synchronization())
            .build();
    }

    /**
     * Called on every FAILED outcome: missing backup, failed backup or upload error.
     */
    void publishSyncFailedEvent(Synchronization synchronization) {
        eventPublisher.publishEvent(new SynchronizationFailedEvent(this, synchronization));
    }

    /**
     * Decides by the backup's phase. FAILED ends the synchronization as failed; any other phase
     * than SUCCEEDED, including none, sets PENDING and requeues after 5 seconds; SUCCEEDED starts
     * the upload. Every upload outcome returns doNotRetry, so a failed upload is not retried.
     */
    private Result tryToSynchronizeBackup(Synchronization sync, Backup backup) {
        var backupName = backup.getMetadata().getName();
        var status = sync.getStatus();
        var syncName = sync.getMetadata().getName();
        if (backupFailed(backup)) {
            // backup failed
            log.info("Synchronization {} stopped because backup {} was failed.",
                syncName, backupName);
            status.setPhase(Synchronization.Phase.FAILED);
            status.setFailureReason("BackupFailed");
            status.setFailureMessage("The backup has been failed.");
            updateStatus(syncName, status);
            publishSyncFailedEvent(sync);
            return Result.doNotRetry();
        }

        if (!backupSucceeded(backup)) {
            status.setPhase(Synchronization.Phase.PENDING);
            var backupPhase = backup.getStatus().getPhase();
            status.setLastProbeBackupPhase(backupPhase);
            log.info("Wait for 5 seconds because backup {}({}) has not been completed yet.",
                backupName, backupPhase);
            updateStatus(syncName, status);
            return new Result(true, Duration.ofSeconds(5));
        }

        var spec = sync.getSpec();
        var backupFilename = backup.getStatus().getFilename();
        var storagePolicyName = spec.getStoragePolicyName();
        var storageGroupName = spec.getStorageGroupName();

        // The file is resolved under the backup root by the filename in the backup status;
        // DataBufferUtils.read is lazy and reads the file in 8192-byte buffers only when the
        // upload subscribes.
        var backupFilePath = backupRoot.get().resolve(backupFilename);
        var backupFileContent = DataBufferUtils.read(
            backupFilePath,
            DefaultDataBufferFactory.sharedInstance,
            8192
        );

        log.info("Uploading backup file {} into {}/{}",
            backupFilePath, storagePolicyName, storageGroupName);

        // RUNNING and the start time are saved before the upload, so the status shows progress
        // while the blocking upload runs.
        status.setPhase(Synchronization.Phase.RUNNING);
        status.setStartTimestamp(clock.instant());
        status.setLastProbeBackupPhase(backup.getStatus().getPhase());
        updateStatus(syncName, status);
        Attachment attachment = null;
        try {
            // The upload's reactive context carries a PluginAuthentication built from this
            // plugin's name, so the attachment service sees an authenticated principal.
            var authentication = new PluginAuthentication(pluginContext.getName());
            // blockOptional waits for the upload; an empty result makes orElseThrow throw, which
            // the catch below records as a SystemError failure.
            attachment = attachmentService.upload(
                    storagePolicyName,
                    storageGroupName,
                    backupFilename,
                    backupFileContent,
                    MediaType.valueOf("application/zip")
                ).contextWrite(
                    ReactiveSecurityContextHolder.withAuthentication(authentication)
                )
                .blockOptional()
                .orElseThrow();
            status.setPhase(Synchronization.Phase.SUCCEEDED);
            status.setCompletionTimestamp(clock.instant());
            status.setAttachmentName(attachment.getMetadata().getName());
            updateStatus(syncName, status);
            log.info("Uploaded backup file {} into attachment {}", backupFilePath,
                attachment.getMetadata().getName());
        } catch (Throwable t) {
            log.error("Failed to upload to attachment", t);
            // The attachment is non-null only if the upload returned and a later step, such as the
            // status update, threw. It is then deleted, so no attachment is left behind without a
            // SUCCEEDED status.
            if (attachment != null) {
                client.delete(attachment);
            }
            status.setPhase(Synchronization.Phase.FAILED);
            status.setFailureReason("SystemError");
            status.setFailureMessage(t.getMessage());
            updateStatus(syncName, status);
            publishSyncFailedEvent(sync);
        }
        return Result.doNotRetry();
    }

    /**
     * Applies the status to a freshly fetched copy, so the update carries the stored metadata
     * rather than that of the object read at the start of reconcile, which may already have been
     * updated for its finalizer. Does nothing if the synchronization is gone.
     */
    private void updateStatus(String name, Synchronization.Status status) {
        client.fetch(Synchronization.class, name)
            .ifPresent(prev -> {
                prev.setStatus(status);
                client.update(prev);
            });
    }

    private boolean backupSucceeded(Backup backup) {
        var phase = backup.getStatus().getPhase();
        return Backup.Phase.SUCCEEDED.equals(phase);
    }

    private boolean backupFailed(Backup backup) {
        var phase = backup.getStatus().getPhase();
        return Backup.Phase.FAILED.equals(phase);
    }

    private boolean isSyncing(Synchronization sync) {
        var status = sync.getStatus();
        return Synchronization.Phase.RUNNING.equals(status.getPhase());
    }

    /**
     * True for either terminal phase; PENDING, RUNNING and no phase all count as unfinished.
     */
    private boolean hasSynced(Synchronization sync) {
        var status = sync.getStatus();
        return Synchronization.Phase.FAILED.equals(status.getPhase())
            || Synchronization.Phase.SUCCEEDED.equals(status.getPhase());
    }

    /**
     * Trims the cron backup's terminal synchronizations to its failed and successful history
     * limits, oldest first. A limit of zero or below disables trimming for that phase, and with
     * both disabled nothing is listed. Does nothing if the cron backup no longer exists.
     */
    private void cleanupSynchronizations(String cronBackupName) {
        client.fetch(CronBackup.class, cronBackupName)
            .ifPresent(cronBackup -> {
                var syncConfig = cronBackup.getSpec().getSyncConfig();
                var failedSyncHistoryLimit = syncConfig.getFailedSyncHistoryLimit();
                var successfulSyncHistoryLimit = syncConfig.getSuccessfulSyncHistoryLimit();

                if (failedSyncHistoryLimit <= 0 && successfulSyncHistoryLimit <= 0) {
                    log.debug("Skip cleaning up synchronizations due to no limit");
                    return;
                }

                var listOptions = ListOptions.builder()
                    .labelSelector()
                    .eq(CRON_BACKUP_NAME_ANNO, cronBackupName)
                    .end()
                    .andQuery(ExtensionUtil.notDeleting())
                    .build();

                // Oldest first, by creation time and then by name, so the front of each list holds
                // the ones to delete.
                var sort = Sort.by("metadata.creationTimestamp").ascending()
                    .and(Sort.by("metadata.name").ascending());

                var syncs = client.listAll(Synchronization.class, listOptions, sort);

                var failedSyncs = new LinkedList<Synchronization>();
                var successfulSyncs = new LinkedList<Synchronization>();
                syncs.forEach(sync -> {
                    var phase = sync.getStatus().getPhase();
                    // Synchronizations with no phase yet, PENDING or RUNNING are never counted or
                    // removed.
                    switch (phase) {
                        case SUCCEEDED -> successfulSyncs.add(sync);
                        case FAILED -> failedSyncs.add(sync);
                        case null, default -> { }
                    }
                });

                // Example: a limit of 2 with five failed synchronizations gives len 3, deleting
                // the three oldest and keeping the two newest; the deleted ones then pass through
                // the finalizer branch of reconcile, which removes their attachments.
                if (failedSyncHistoryLimit > 0 && failedSyncs.size() > failedSyncHistoryLimit) {
                    var len = failedSyncs.size() - failedSyncHistoryLimit;
                    failedSyncs.subList(0, len).forEach(client::delete);
                    log.info("Cleaned up {} failed synchronization(s)(limit: {})",
                        len, failedSyncHistoryLimit);
                }

                if (successfulSyncHistoryLimit > 0
                    && successfulSyncs.size() > successfulSyncHistoryLimit) {
                    var len = successfulSyncs.size() - successfulSyncHistoryLimit;
                    successfulSyncs.subList(0, len).forEach(client::delete);

                    log.info("Cleaned up {} successful synchronization(s)(limit: {})",
                        len, successfulSyncHistoryLimit);
                }
            });
    }
}
