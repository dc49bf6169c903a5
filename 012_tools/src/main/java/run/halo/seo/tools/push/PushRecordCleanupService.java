/*
 * Runs daily at 03:00:00 (Spring cron fields are second, minute, hour) and trims stored push
 * records by the configured cleanup policy. It trims by age first and then by count, and each step
 * is skipped when its setting is zero or less.
 */
package run.halo.seo.tools.push;

import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class PushRecordCleanupService {

    private final PushRecordStore pushRecordStore;

    private final PushConfigStore pushConfigStore;

    @Scheduled(cron = "0 0 3 * * ?")
    public void cleanup() {
        PushConfig.RecordCleanup policy = pushConfigStore.getConfig().getRecordCleanupOrDefault();
        if (!policy.isEnabled()) {
            log.debug("Push record cleanup is disabled, skipping");
            return;
        }
        log.info("Starting push record cleanup");
        if (policy.getRetentionDays() > 0) {
            // Example: retentionDays 30 gives a cutoff 2,592,000 seconds (30 × 86400) before now.
            // The 86400L literal makes the product a long.
            Instant cutoff = Instant.now().minusSeconds(policy.getRetentionDays() * 86400L);
            pushRecordStore.deleteOlderThan(cutoff);
        }
        if (policy.getMaxRecords() > 0) {
            pushRecordStore.deleteExcess(policy.getMaxRecords());
        }
        log.info("Push record cleanup completed");
    }
}
