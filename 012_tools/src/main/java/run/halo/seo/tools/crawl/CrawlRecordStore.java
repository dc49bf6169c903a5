/*
 * Storage contract for crawl records: single and batch saves, paged listing filtered by vendor and
 * status with a sort field and direction, counting with the same filters, deletion by id, age or
 * excess count, distinct vendors and date-range statistics.
 */
package run.halo.seo.tools.crawl;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import run.halo.seo.tools.model.CrawlStats;
import run.halo.seo.tools.nitrite.NitriteCrawlRecord;

public interface CrawlRecordStore {

    String SORT_FIELD_CRAWLED_AT = "crawledAt";

    String SORT_FIELD_RESPONSE_TIME_MS = "responseTimeMs";

    void save(NitriteCrawlRecord record);

    void saveAll(List<NitriteCrawlRecord> records);

    List<NitriteCrawlRecord> listPaged(int page, int size,
        String spiderVendor, Integer statusCode,
        String sortField, boolean sortAsc);

    long count(String spiderVendor, Integer statusCode);

    void deleteById(String id);

    void deleteOlderThan(Instant cutoff);

    /**
     * The retention scheduler passes its configured retention count here, and only when that count
     * is above zero.
     */
    void deleteExcess(long retainCount);

    List<String> listDistinctVendors();

    CrawlStats getStats(LocalDate startDate, LocalDate endDate);
}
