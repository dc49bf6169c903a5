/*
 * Stores crawl records in an embedded Nitrite document collection and answers paging, counting,
 * pruning and statistics queries over them. Records go in through save, which fills in a missing
 * id and crawl time, turns the object into a field map by way of JSON, and upserts it by id. Reads
 * turn documents back into records through the same mapper in parseDocument. Every database access
 * runs inside NitriteDatabase.withCollection on the one named collection, and the callback's
 * result is handed back to the caller. Time filters compare crawledAt as ISO-8601 text, the same
 * form getStats parses back with Instant.parse.
 */
package run.halo.seo.tools.nitrite;

import static org.dizitart.no2.filters.FluentFilter.where;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.dizitart.no2.collection.UpdateOptions;
import org.dizitart.no2.common.SortOrder;
import org.dizitart.no2.common.tuples.Pair;
import org.dizitart.no2.filters.Filter;
import org.springframework.stereotype.Component;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.seo.tools.crawl.CrawlRecordStore;
import run.halo.seo.tools.model.CrawlStats;

@Slf4j
@Component
public class NitriteCrawlRecordStore implements CrawlRecordStore {

    /**
     * Every method reads and writes this one collection.
     */
    private static final String COLLECTION_NAME = "crawl-records";

    private final NitriteDatabase nitriteDatabase;

    private final ObjectMapper objectMapper;

    public NitriteCrawlRecordStore(NitriteDatabase nitriteDatabase) {
        this.nitriteDatabase = nitriteDatabase;
        // A copy of the shared mapper, so any settings changed here do not leak into the
        // application-wide instance.
        this.objectMapper = JsonUtils.mapper().copy();
        // Creates the non-unique indexes on the fields used for filtering, sorting and pruning.
        // The hasIndex checks make this a no-op when the collection already has them from an
        // earlier start.
        nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            if (!collection.hasIndex("spiderVendor")) {
                collection.createIndex(
                    org.dizitart.no2.index.IndexOptions.indexOptions("NonUnique"),
                    "spiderVendor"
                );
            }
            if (!collection.hasIndex("statusCode")) {
                collection.createIndex(
                    org.dizitart.no2.index.IndexOptions.indexOptions("NonUnique"),
                    "statusCode"
                );
            }
            if (!collection.hasIndex("crawledAt")) {
                collection.createIndex(
                    org.dizitart.no2.index.IndexOptions.indexOptions("NonUnique"),
                    "crawledAt"
                );
            }
            if (!collection.hasIndex("responseTimeMs")) {
                collection.createIndex(
                    org.dizitart.no2.index.IndexOptions.indexOptions("NonUnique"),
                    "responseTimeMs"
                );
            }
            return null;
        });
    }

    @Override
    public void save(NitriteCrawlRecord record) {
        // Ids are random UUIDs when the caller gives none, so the id-keyed upsert below always has
        // a key to match.
        if (record.getId() == null) {
            record.setId(UUID.randomUUID().toString());
        }
        if (record.getCrawledAt() == null) {
            record.setCrawledAt(Instant.now());
        }

        try {
            // The round trip through JSON text gives document field names and value forms that
            // match what parseDocument later converts back.
            String json = objectMapper.writeValueAsString(record);
            @SuppressWarnings("unchecked")
            Map<String, Object> map = objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
            var doc = org.dizitart.no2.collection.Document.createDocument(map);

            nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
                // Update with insert-if-absent acts as an upsert: saving a record with an existing
                // id replaces that document instead of adding a duplicate.
                collection.update(
                    where("id").eq(record.getId()),
                    doc,
                    UpdateOptions.updateOptions(true)
                );
                return null;
            });
        } catch (Exception e) {
            log.error("Failed to serialize crawl record", e);
            // Serialization and database failures both end up here and reach the caller wrapped in
            // an unchecked exception.
            throw new RuntimeException("Failed to save crawl record", e);
        }
    }

    @Override
    public void saveAll(List<NitriteCrawlRecord> records) {
        // Saves one record at a time. A failure partway leaves the records before it stored.
        records.forEach(this::save);
    }

    @Override
    public List<NitriteCrawlRecord> listPaged(int page, int size, String vendor, Integer statusCode,
        String sortField, boolean ascending) {
        SortOrder sortOrder = ascending ? SortOrder.Ascending : SortOrder.Descending;
        // Anything other than responseTimeMs, including null, falls back to sorting by crawl time.
        String orderBy = normalizeSortField(sortField);

        Filter filter = buildFilter(vendor, statusCode);

        if (filter != null) {
            // Filtered results are paged in memory
            return nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
                List<NitriteCrawlRecord> all = new ArrayList<>();
                collection.find(filter, org.dizitart.no2.collection.FindOptions.orderBy(orderBy, sortOrder))
                    .forEach(doc -> {
                        NitriteCrawlRecord record = parseDocument(doc);
                        if (record != null) {
                            all.add(record);
                        }
                    });
                // Pages are 1-based: page 3 with size 10 gives fromIndex 20 and returns elements
                // 20 to 29, or fewer at the end.
                int fromIndex = (page - 1) * size;
                // Returns an empty list when the page starts past the last match, instead of
                // letting subList throw.
                if (fromIndex >= all.size()) {
                    return List.of();
                }
                return all.subList(fromIndex, Math.min(fromIndex + size, all.size()));
            });
        }

        // Without a filter, the database does the skipping and limiting, so only one page of
        // documents is read.
        int skip = (page - 1) * size;
        return nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            List<NitriteCrawlRecord> result = new ArrayList<>();
            collection.find(org.dizitart.no2.collection.FindOptions.orderBy(orderBy, sortOrder)
                    .skip(skip)
                    .limit(size))
                .forEach(doc -> {
                    NitriteCrawlRecord record = parseDocument(doc);
                    if (record != null) {
                        result.add(record);
                    }
                });
            return result;
        });
    }

    @Override
    public long count(String vendor, Integer statusCode) {
        Filter filter = buildFilter(vendor, statusCode);
        return nitriteDatabase.withCollection(COLLECTION_NAME,
            collection -> filter != null ? collection.find(filter).size() : collection.size());
    }

    @Override
    public void deleteById(String id) {
        nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            collection.remove(where("id").eq(id));
            return null;
        });
    }

    @Override
    public void deleteOlderThan(Instant cutoff) {
        long deleted = nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            // Removes every record whose crawledAt text sorts before the cutoff's ISO-8601 text.
            var result = collection.remove(where("crawledAt").lt(cutoff.toString()));
            return result.getAffectedCount();
        });
        log.debug("Deleted {} crawl records older than {}", deleted, cutoff);
    }

    @Override
    public void deleteExcess(long keepCount) {
        List<String> toDelete = nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            long total = collection.size();
            // Nothing is removed when the collection already holds keepCount records or fewer.
            if (total <= keepCount) {
                return List.of();
            }
            List<String> ids = new ArrayList<>();
            // Picks the oldest total − keepCount records. With 120 stored and keepCount 100, the
            // 20 earliest by crawledAt are deleted one at a time by id.
            collection.find(org.dizitart.no2.collection.FindOptions.orderBy("crawledAt", SortOrder.Ascending)
                    .limit(total - keepCount))
                .forEach(doc -> {
                    String id = doc.get("id", String.class);
                    if (id != null) {
                        ids.add(id);
                    }
                });
            ids.forEach(id -> collection.remove(where("id").eq(id)));
            return ids;
        });
        log.debug("Deleted {} excess crawl records, keeping {}", toDelete.size(), keepCount);
    }

    @Override
    public List<String> listDistinctVendors() {
        return nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            List<String> vendors = new ArrayList<>();
            collection.find(org.dizitart.no2.collection.FindOptions.orderBy("spiderVendor", SortOrder.Ascending))
                .forEach(doc -> {
                    String vendor = doc.get("spiderVendor", String.class);
                    // Records without a vendor are skipped. Because the documents come sorted by
                    // vendor, the result is ascending and free of duplicates.
                    if (vendor != null && !vendors.contains(vendor)) {
                        vendors.add(vendor);
                    }
                });
            return vendors;
        });
    }

    @Override
    public CrawlStats getStats(LocalDate from, LocalDate to) {
        ZoneId zone = ZoneId.systemDefault();
        Instant fromInstant = from.atStartOfDay(zone).toInstant();
        // Both days are inclusive: the upper bound is the start of the day after `to` in the
        // system zone, and it is exclusive. For a single day, from equals to, and the range covers
        // that one whole local day.
        Instant toInstant = to.plusDays(1).atStartOfDay(zone).toInstant();

        Filter filter = where("crawledAt").gte(fromInstant.toString())
            .and(where("crawledAt").lt(toInstant.toString()));

        Map<String, Map<String, Integer>> byDateVendor = new LinkedHashMap<>();
        Map<String, Integer> byVendor = new LinkedHashMap<>();

        nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            collection.find(filter).forEach(doc -> {
                String crawledAtStr = doc.get("crawledAt", String.class);
                String vendor = doc.get("spiderVendor", String.class);
                // Documents missing a crawl time or vendor are left out of both tallies.
                if (crawledAtStr == null || vendor == null) {
                    return;
                }
                Instant instant = Instant.parse(crawledAtStr);
                // Buckets each record by its local calendar date in the same zone used for the
                // range bounds.
                LocalDate date = LocalDate.ofInstant(instant, zone);
                String dateStr = date.toString();

                byDateVendor.computeIfAbsent(dateStr, k -> new LinkedHashMap<>())
                    .merge(vendor, 1, Integer::sum);

                byVendor.merge(vendor, 1, Integer::sum);
            });
            return null;
        });

        List<CrawlStats.DailyCount> dailyCounts = new ArrayList<>();
        byDateVendor.forEach((date, vendorMap) -> {
            vendorMap.forEach((vendor, count) ->
                dailyCounts.add(new CrawlStats.DailyCount(date, vendor, count))
            );
        });

        List<CrawlStats.VendorTotal> vendorTotals = new ArrayList<>();
        byVendor.forEach((vendor, count) ->
            vendorTotals.add(new CrawlStats.VendorTotal(vendor, count))
        );
        // Vendors with the most crawls come first. The sort is stable, so tied vendors keep the
        // order in which they were first seen.
        vendorTotals.sort((a, b) -> Integer.compare(b.getCount(), a.getCount()));

        return new CrawlStats(dailyCounts, vendorTotals);
    }

    /**
     * Returns null when neither criterion is given. Callers treat null as "no filter".
     */
    private Filter buildFilter(String vendor, Integer statusCode) {
        if (vendor != null && statusCode != null) {
            return where("spiderVendor").eq(vendor).and(where("statusCode").eq(statusCode));
        } else if (vendor != null) {
            return where("spiderVendor").eq(vendor);
        } else if (statusCode != null) {
            return where("statusCode").eq(statusCode);
        }
        return null;
    }

    private String normalizeSortField(String sortField) {
        if ("responseTimeMs".equals(sortField)) {
            return "responseTimeMs";
        }
        return "crawledAt";
    }

    /**
     * Returns null instead of throwing when a document cannot be converted, so listPaged skips
     * that document and keeps the rest of the page.
     */
    private NitriteCrawlRecord parseDocument(org.dizitart.no2.collection.Document doc) {
        try {
            Map<String, Object> map = new HashMap<>();
            for (Pair<String, Object> pair : doc) {
                map.put(pair.getFirst(), pair.getSecond());
            }
            return objectMapper.convertValue(map, NitriteCrawlRecord.class);
        } catch (Exception e) {
            log.warn("Failed to parse crawl record document: {}", doc, e);
            return null;
        }
    }

}
