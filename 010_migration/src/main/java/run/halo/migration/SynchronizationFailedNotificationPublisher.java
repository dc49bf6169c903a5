/*
 * Turns each synchronization-failure event into a "cron-backup-sync-failed" notification reason,
 * then marks the synchronization with an annotation so later events for it are skipped. The
 * listener runs asynchronously, but within it the emission is blocked on before the mark is
 * written. The skip check reads the synchronization carried by the event, while the mark is
 * written to a freshly fetched copy.
 */
package run.halo.migration;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.migration.Backup;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.UserIdentity;
import run.halo.migration.extension.Synchronization;

@Component
@RequiredArgsConstructor
public class SynchronizationFailedNotificationPublisher {

    /**
     * Uses the server's default time zone, so the start time in the notification is shown in
     * server-local time.
     */
    private static final DateTimeFormatter DEFAULT_DATE_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Annotation key whose presence marks a synchronization as already notified.
     */
    public static final String NOTIFIED_ANNO = "migration.halo.run/mark-as-notified";

    private final NotificationReasonEmitter notificationReasonEmitter;
    private final ExternalLinkProcessor externalLinkProcessor;
    private final ExtensionClient client;

    @Async
    @EventListener(SynchronizationFailedEvent.class)
    public void onBackupSyncFailed(SynchronizationFailedEvent event) {
        final var synchronization = event.getSynchronization();
        publishNotificationReasonOnSyncFailed(synchronization);
    }

    void publishNotificationReasonOnSyncFailed(Synchronization synchronization) {
        // Only the key's presence is tested, so any value, not just "true", suppresses a repeat
        // notification.
        if (MetadataUtil.nullSafeAnnotations(synchronization).containsKey(NOTIFIED_ANNO)) {
            return;
        }

        final var status = synchronization.getStatus();
        String syncName = synchronization.getMetadata().getName();
        String backupName = synchronization.getSpec().getBackupName();
        final var backupGvk = GroupVersionKind.fromExtension(Backup.class);

        // A missing start timestamp falls back to the current time, so the formatted attribute
        // always has a value.
        Instant startTime = Optional.ofNullable(status.getStartTimestamp()).orElseGet(Instant::now);
        // The subject points at the Backup named in the spec, with apiVersion and kind taken from
        // the Backup type's group-version-kind. Both links pass through the external link
        // processor.
        notificationReasonEmitter.emit("cron-backup-sync-failed",
            builder -> builder.attribute("syncName", syncName)
                .attribute("startTimestamp", DEFAULT_DATE_FORMATTER.format(startTime))
                .attribute("failureMessage",
                    status.getFailureMessage() == null ? "Unknown" : status.getFailureMessage())
                .attribute("syncListUrl",
                    externalLinkProcessor.processLink("/console/backup?tab=synchronization"))
                .subject(Reason.Subject.builder()
                    .apiVersion(backupGvk.groupVersion().toString())
                    .kind(backupGvk.kind())
                    .name(backupName)
                    .title("备份：%s".formatted(backupName))
                    .url(externalLinkProcessor.processLink("/console/backup?tab=backups"))
                    .build())
                .author(UserIdentity.of("system")))
            .block();

        // mark as notified
        client.fetch(Synchronization.class, syncName)
            .ifPresent(latestSync -> {
                MetadataUtil.nullSafeAnnotations(latestSync)
                    .put(NOTIFIED_ANNO, "true");
                client.update(latestSync);
            });
    }

}
