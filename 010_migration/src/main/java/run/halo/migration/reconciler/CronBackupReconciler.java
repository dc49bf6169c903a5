/*
 * Reconciles CronBackup objects on a cron schedule. Each pass checks whether a cron tick has
 * passed since the last scheduled time. If one has, it creates a Backup, trims older backups to
 * their history limits and, when sync is enabled, creates a Synchronization and refreshes the
 * failure-notification subscriptions. Schedule state lives in the CronBackup status as the last
 * and next scheduling timestamps, which is saved back through the extension client, and the
 * returned result requeues the object until the next tick. Created backups and synchronizations
 * carry a label with the cron backup's name, so later passes and SynchronizationReconciler can
 * select them. Deleted, suspended or misconfigured cron backups end without a requeue.
 */
package run.halo.migration.reconciler;

import static org.springframework.util.StringUtils.hasText;
import static run.halo.app.extension.ExtensionUtil.isDeleted;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.migration.Backup;
import run.halo.app.notification.NotificationCenter;
import run.halo.migration.CheckLicense;
import run.halo.migration.extension.CronBackup;
import run.halo.migration.extension.Synchronization;

@Component
@Slf4j
@RequiredArgsConstructor
class CronBackupReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Used as the label key that holds the owning cron backup's name on each Backup and
     * Synchronization created here; SynchronizationReconciler selects by the same key.
     */
    public static final String CRON_BACKUP_NAME_ANNO =
        "migration.halo.run/cron-backup-name";

    /**
     * Annotation on the cron backup holding, as a JSON array, the users subscribed on the previous
     * run, so they can be unsubscribed before the new set is subscribed.
     */
    private static final String NOTIFICATION_USERS_ANNOTATION =
        "migration.halo.run/old-notification-users";

    private final ExtensionClient client;

    private final NotificationCenter notificationCenter;

    /**
     * Time source for "now" and for backup expiry; the package-level setter lets it be replaced,
     * for example with a fixed clock.
     */
    @Setter(AccessLevel.PACKAGE)
    private Clock clock = Clock.systemDefaultZone();

    @Override
    public Result reconcile(Request request) {
        // The license check runs before anything else; if it fails, reconcile throws instead of
        // returning a result.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }

        // A cron backup that no longer exists falls through to doNotRetry via orElseGet below.
        return client.fetch(CronBackup.class, request.name()).map(cronBackup -> {
            if (isDeleted(cronBackup)) {
                return Result.doNotRetry();
            }

            var spec = cronBackup.getSpec();
            if (spec.isSuspend()) {
                return Result.doNotRetry();
            }
            var cron = spec.getCron();
            var timezone = spec.getTimezone();
            // With no timezone in the spec the system default zone is used; an unconvertible zone
            // ID ends reconciliation without a requeue, as does an invalid cron expression below.
            var zoneId = ZoneId.systemDefault();
            if (timezone != null) {
                try {
                    zoneId = ApplicationConversionService.getSharedInstance()
                        .convert(timezone, ZoneId.class);
                } catch (DateTimeException | ConversionFailedException e) {
                    log.error("Invalid zone ID {}", timezone, e);
                    return Result.doNotRetry();
                }
            }
            var now = Instant.now(clock);
            if (!CronExpression.isValidExpression(cron)) {
                log.error("Cron expression {} is invalid.", cron);
                return Result.doNotRetry();
            }
            var cronExp = CronExpression.parse(cron);
            var status = cronBackup.getStatus();

            // get last scheduled timestamp, use creation timestamp if null
            var lastScheduledTimestamp = status.getLastScheduledTimestamp();
            // Falling back to the creation time means the first backup is made only after the
            // first cron tick following creation, not at once.
            if (lastScheduledTimestamp == null) {
                lastScheduledTimestamp = cronBackup.getMetadata().getCreationTimestamp();
            }

            // next() returns the first tick strictly after the given time. With an hourly
            // expression "0 0 * * * *", last 12:00 and now 12:30 both give 13:00, so the current
            // period is already covered. Last 10:00 and now 12:30 give 11:00 and 13:00, so a
            // backup is due.
            var nextFromNow = cronExp.next(now.atZone(zoneId));
            var nextFromLast = cronExp.next(lastScheduledTimestamp.atZone(zoneId));

            if (nextFromNow == null || nextFromLast == null) {
                // should never happen
                return Result.doNotRetry();
            }

            // skip if the backup for the current period has already been created
            var curBackupCreatedInLastSchedule = Objects.equals(nextFromNow, nextFromLast);
            // Only the next scheduling time is refreshed here, and the object is requeued for
            // exactly the time left until that tick.
            if (curBackupCreatedInLastSchedule) {
                log.info("Skip scheduling and next scheduled at {}", nextFromNow);
                status.setNextSchedulingTimestamp(nextFromNow.toInstant());
                client.update(cronBackup);
                return new Result(true, Duration.between(now, nextFromNow));
            }

            var cronBackupName = cronBackup.getMetadata().getName();

            // Walks tick by tick from the last scheduled time up to now, so several missed ticks
            // produce a single backup. In the 10:00/12:30 example scheduleTimestamp ends at 12:00
            // and next at 13:00, so the last scheduled time becomes 12:00 and the requeue delay is
            // 30 minutes.
            var zonedNow = now.atZone(zoneId);
            var scheduleTimestamp = now.atZone(zoneId);
            var next = lastScheduledTimestamp.atZone(zoneId);
            while (next != null && next.isBefore(zonedNow)) {
                scheduleTimestamp = next;
                next = cronExp.next(next);
            }
            status.setLastScheduledTimestamp(scheduleTimestamp.toInstant());
            if (next != null) {
                status.setNextSchedulingTimestamp(next.toInstant());
            }

            // create a backup
            var backup = createBackup(cronBackup);
            client.create(backup);
            log.info("Created a backup {}", backup.getMetadata().getName());
            try {
                cleanupBackups(cronBackup);

                // create a backup syncer if it is enabled
                var syncConfig = spec.getSyncConfig();
                if (syncConfig.isDisabled()) {
                    log.info("Backup synchronization is disabled in cron backup {}.",
                        cronBackupName);
                } else {
                    // The syncer names the new backup, and SynchronizationReconciler waits for
                    // that backup to finish before uploading its file.
                    var syncer = createBackupSyncer(cronBackup, backup);
                    client.create(syncer);
                    log.info("Created a backup syncer {}", syncer.getMetadata().getName());
                    var userNames = syncConfig.getFailedNotificationUsers();
                    // Runs on every scheduled pass with sync enabled, so the subscribed users
                    // follow the current sync config.
                    createNotificationSubscription(cronBackup, userNames);
                }
            } finally {
                client.update(cronBackup);
            }
            log.info("Scheduled at {} and next scheduled at {}", scheduleTimestamp, next);
            return new Result(true, Duration.between(now, next));
        }).orElseGet(Result::doNotRetry);
    }

    /**
     * Builds an unsaved Synchronization for the given backup. It gets a generated name with the
     * "backup-sync-" prefix, the cron backup label, and the storage policy and group from the sync
     * config; the caller persists it.
     */
    Synchronization createBackupSyncer(CronBackup cronBackup, Backup backup) {
        var syncer = new Synchronization();

        // generate metadata
        var meta = new Metadata();
        meta.setGenerateName("backup-sync-");
        meta.setLabels(Map.of(CRON_BACKUP_NAME_ANNO, cronBackup.getMetadata().getName()));

        // generate spec
        var spec = syncer.getSpec();
        spec.setBackupName(backup.getMetadata().getName());
        spec.setCronBackupName(cronBackup.getMetadata().getName());
        var syncConfig = cronBackup.getSpec().getSyncConfig();
        spec.setStoragePolicyName(syncConfig.getStoragePolicyName());
        spec.setStorageGroupName(syncConfig.getStorageGroupName());

        syncer.setMetadata(meta);
        return syncer;
    }

    /**
     * Replaces the users subscribed to "cron-backup-sync-failed" reasons about Backup objects.
     * First every user listed in the annotation is unsubscribed, then every given user is
     * subscribed and the new list is put into the annotations map. Each notification call is
     * blocked on, so this finishes within reconcile. A null or empty set only removes the old
     * users and drops the annotation entry.
     */
    void createNotificationSubscription(CronBackup cronBackup, Set<String> notificationUsers) {
        Map<String, String> cronBackupAnnotations =
            MetadataUtil.nullSafeAnnotations(cronBackup);
        String oldNotificationUsers =
            cronBackupAnnotations.get(NOTIFICATION_USERS_ANNOTATION);

        // The interest reason targets the Backup kind by group-version and kind, with no object
        // name, and the same reason is used for both unsubscribe and subscribe.
        var backupGvk = GroupVersionKind.fromExtension(Backup.class);
        var interestReason = new Subscription.InterestReason();
        interestReason.setReasonType("cron-backup-sync-failed");
        interestReason.setSubject(Subscription.ReasonSubject.builder()
            .apiVersion(backupGvk.groupVersion().toString())
            .kind(backupGvk.kind())
            .build());

        // unsubscribe old notification users if present
        if (hasText(oldNotificationUsers)) {
            var oldUserNames = JsonUtils.jsonToObject(oldNotificationUsers, String[].class);
            for (String userName : oldUserNames) {
                var subscriber = new Subscription.Subscriber();
                subscriber.setName(userName);
                notificationCenter.unsubscribe(subscriber, interestReason).block();
            }
            cronBackupAnnotations.remove(NOTIFICATION_USERS_ANNOTATION);
        }

        // subscribe new notification users if present
        if (!CollectionUtils.isEmpty(notificationUsers)) {
            for (String userName : notificationUsers) {
                var subscriber = new Subscription.Subscriber();
                subscriber.setName(userName);
                notificationCenter.subscribe(subscriber, interestReason).block();
            }
            cronBackupAnnotations.put(
                NOTIFICATION_USERS_ANNOTATION,
                JsonUtils.objectToJson(notificationUsers)
            );
        }
    }

    /**
     * Builds an unsaved Backup with the "cron-backup-" name prefix and the cron backup label; the
     * format is copied only when it is not blank.
     */
    Backup createBackup(CronBackup cronBackup) {
        var meta = new Metadata();
        meta.setGenerateName("cron-backup-");
        meta.setLabels(Map.of(CRON_BACKUP_NAME_ANNO, cronBackup.getMetadata().getName()));

        var spec = new Backup.Spec();
        var backupConfig = cronBackup.getSpec().getBackupConfig();
        if (hasText(backupConfig.getFormat())) {
            spec.setFormat(backupConfig.getFormat());
        }
        // The configured expiration is converted to a Duration by Spring Boot's conversion
        // service; for example "PT24H" gives expiresAt = now + 24 hours. A null, zero or negative
        // duration leaves expiresAt unset.
        var expiration = ApplicationConversionService.getSharedInstance()
            .convert(backupConfig.getExpiration(), Duration.class);
        if (isValidExpiration(expiration)) {
            spec.setExpiresAt(Instant.now(clock).plus(expiration));
        }

        var backup = new Backup();
        backup.setMetadata(meta);
        backup.setSpec(spec);
        return backup;
    }

    /**
     * Deletes the oldest succeeded and failed backups of the cron backup beyond their history
     * limits; a limit of zero or below keeps them all.
     */
    void cleanupBackups(CronBackup cronBackup) {
        var backupConfig = cronBackup.getSpec().getBackupConfig();
        // Selects only this cron backup's backups that are not being deleted.
        var listOptions = ListOptions.builder()
            .labelSelector()
            .eq(CRON_BACKUP_NAME_ANNO, cronBackup.getMetadata().getName())
            .end()
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        // Sorts ascending by creation time, with the name as tie-breaker, so the oldest come first
        // and trimBackups deletes from the front.
        var backups = client.listAll(Backup.class, listOptions,
            Sort.by("metadata.creationTimestamp", "metadata.name"));
        trimBackups(backups, Backup.Phase.SUCCEEDED,
            backupConfig.getSuccessfulBackupHistoryLimit());
        trimBackups(backups, Backup.Phase.FAILED, backupConfig.getFailedBackupHistoryLimit());
    }

    /**
     * Keeps the newest limit backups of the given phase from the sorted list. For example, a limit
     * of 3 with five succeeded backups deletes the two oldest; a limit of 0 or below, or at most
     * limit matches, deletes nothing.
     */
    private void trimBackups(List<Backup> backups, Backup.Phase phase, int limit) {
        var inPhase = backups.stream()
            .filter(backup -> phase.equals(backup.getStatus().getPhase()))
            .toList();
        if (limit > 0 && inPhase.size() > limit) {
            inPhase.subList(0, inPhase.size() - limit).forEach(client::delete);
            log.info("Cleaned up {} {} backup(s)(limit: {})", inPhase.size() - limit, phase,
                limit);
        }
    }

    private static boolean isValidExpiration(Duration duration) {
        return duration != null
            && !duration.isZero()
            && !duration.isNegative();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new CronBackup())
            // only one worker is allowed.
            .workerCount(1)
            .build();
    }
}
