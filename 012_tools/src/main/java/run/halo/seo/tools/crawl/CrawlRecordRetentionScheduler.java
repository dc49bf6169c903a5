/*
 * Applies the crawler retention settings to stored crawl records and compacts the Nitrite
 * database. Every hour, starting ten minutes after startup, it reads the setting, falling back to
 * a new policy object when none is present. It then deletes records older than the configured
 * duration and trims the store to the configured count. A separate job compacts the database daily
 * at 03:00 server time.
 */
package run.halo.seo.tools.crawl;

import java.time.Duration;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.core.convert.ConversionException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.nitrite.NitriteDatabase;

@Slf4j
@Component
@AllArgsConstructor
public class CrawlRecordRetentionScheduler {

    private final CrawlRecordStore crawlRecordStore;

    private final NitriteDatabase nitriteDatabase;

    private final ReactiveSettingFetcher settingFetcher;

    @Scheduled(fixedDelay = 3600000L, initialDelay = 600000L)
    public void enforceRetentionPolicy() {
        // blockOptional waits for the reactive settings on the scheduler thread; an empty setting
        // or a null policy gives the fallback policy.
        var retentionPolicy = SeoSetting.getCrawler(settingFetcher)
            .mapNotNull(SeoSetting.Crawler::getRetentionPolicy)
            .blockOptional()
            .orElse(new SeoSetting.CrawlRecordRetentionPolicy());

        retentionPolicy.ensureDefaultRetentionPolicy();

        if (StringUtils.isNotBlank(retentionPolicy.getRetentionDuration())) {
            Duration duration;
            try {
                // Spring Boot's conversion accepts simple forms such as 7d as well as ISO-8601
                // such as P7D; with 7d the cutoff is seven days before now.
                duration = ApplicationConversionService.getSharedInstance()
                    .convert(retentionPolicy.getRetentionDuration(), Duration.class);
            } catch (ConversionException e) {
                log.warn("Invalid crawl record retention duration: {}",
                    retentionPolicy.getRetentionDuration(), e);
                duration = null;
            }
            // A failed conversion, or a zero or negative duration, skips age-based deletion.
            if (isValidDuration(duration)) {
                Instant cutoff = Instant.now().minus(duration);
                log.debug("Deleting crawl records older than {}", cutoff);
                crawlRecordStore.deleteOlderThan(cutoff);
            }
        }

        // A count of zero or less disables count-based trimming.
        if (retentionPolicy.getRetentionCount() > 0) {
            log.debug(
                "Enforcing crawl record retention count: {}",
                retentionPolicy.getRetentionCount()
            );
            crawlRecordStore.deleteExcess(retentionPolicy.getRetentionCount());
        }
    }

    @Scheduled(cron = "0 0 3 * * *")
    public void compactDatabase() {
        nitriteDatabase.compact();
    }

    private static boolean isValidDuration(Duration duration) {
        return duration != null && !duration.isZero() && !duration.isNegative();
    }
}
