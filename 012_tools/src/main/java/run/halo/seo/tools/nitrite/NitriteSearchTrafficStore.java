/*
 * Stores per-day search-engine visit counts in a Nitrite collection and answers range queries over
 * them. Writes go through upsert, which keys each record by date, engine and page path and adds
 * incoming visits to any stored count, so records accumulate rather than replace. Reads filter on
 * the stored date string between two inclusive bounds and can narrow by engine. They then either
 * map documents back to records or sum their visits into maps keyed by date, engine or page before
 * building the stats objects. The constructor makes sure the three queried fields are indexed
 * before any of this runs.
 */
package run.halo.seo.tools.nitrite;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.dizitart.no2.collection.Document;
import org.dizitart.no2.collection.FindOptions;
import org.dizitart.no2.collection.UpdateOptions;
import org.dizitart.no2.common.SortOrder;
import org.dizitart.no2.filters.Filter;
import org.dizitart.no2.filters.FluentFilter;
import org.dizitart.no2.index.IndexOptions;
import org.springframework.stereotype.Component;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.seo.tools.model.SearchTrafficStats;
import run.halo.seo.tools.traffic.SearchTrafficRecord;
import run.halo.seo.tools.traffic.SearchTrafficStore;

@Slf4j
@Component
public class NitriteSearchTrafficStore implements SearchTrafficStore {

    private static final String COLLECTION_NAME = "search-traffic";

    private final NitriteDatabase nitriteDatabase;
    /**
     * The class's own copy of the shared JSON mapper, used both to flatten records into maps on
     * write and to rebuild them on read, so both directions use the same settings.
     */
    private final ObjectMapper objectMapper;

    public NitriteSearchTrafficStore(NitriteDatabase nitriteDatabase) {
        this.nitriteDatabase = nitriteDatabase;
        this.objectMapper = JsonUtils.mapper().copy();

        // Creates non-unique indexes on the three fields used in filters, each only when it is
        // missing, so building this bean against an existing database leaves its indexes as they
        // are. The lambda returns null because only its side effect is needed.
        nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            if (!collection.hasIndex("date")) {
                collection.createIndex(IndexOptions.indexOptions("NonUnique"), "date");
            }
            if (!collection.hasIndex("engine")) {
                collection.createIndex(IndexOptions.indexOptions("NonUnique"), "engine");
            }
            if (!collection.hasIndex("pagePath")) {
                collection.createIndex(IndexOptions.indexOptions("NonUnique"), "pagePath");
            }
            return null;
        });
    }

    @Override
    public void upsert(SearchTrafficRecord record) {
        // A record without an id gets one from buildId and the caller's object is changed in
        // place, so two records for the same date, engine and page path land on the same document.
        if (record.getId() == null) {
            record.setId(buildId(record));
        }
        try {
            // Round-tripping through JSON turns the record into a plain map of JSON values that
            // Document.createDocument accepts.
            String json = objectMapper.writeValueAsString(record);
            Map<String, Object> map = objectMapper.readValue(json, new TypeReference<>() {});
            var doc = Document.createDocument(map);
            nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
                var existing = collection
                    .find(FluentFilter.where("id").eq(record.getId()))
                    .firstOrNull();
                // An existing document's visits are added to the incoming ones rather than
                // replaced: stored 7 plus incoming 3 is written as 10, so upserting the same
                // record twice counts its visits twice. A stored document without visits counts as
                // 0.
                if (existing != null) {
                    var existingVisits = existing.get("visits", Number.class);
                    long visits = existingVisits != null ? existingVisits.longValue() : 0L;
                    doc.put("visits", record.getVisits() + visits);
                }
                // With the upsert option set, an id with no match inserts doc as a new document,
                // and a match has its fields overwritten by doc.
                collection.update(
                    FluentFilter.where("id").eq(record.getId()),
                    doc,
                    UpdateOptions.updateOptions(true)
                );
                return null;
            });
        } catch (Exception e) {
            log.error("Failed to upsert search traffic record", e);
            throw new RuntimeException("Failed to upsert search traffic record", e);
        }
    }

    @Override
    public void upsertAll(List<SearchTrafficRecord> records) {
        // Records are written one by one; if one throws, the loop stops and the records before it
        // stay stored.
        for (SearchTrafficRecord record : records) {
            upsert(record);
        }
    }

    @Override
    public List<SearchTrafficRecord> listByDateRange(LocalDate from, LocalDate to, String engine) {
        Filter filter = buildDateFilter(from, to);
        // A null engine means all engines; otherwise the date filter is narrowed to that exact
        // engine value.
        if (engine != null) {
            filter = Filter.and(filter, FluentFilter.where("engine").eq(engine));
        }
        Filter finalFilter = filter;
        return nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            List<SearchTrafficRecord> result = new ArrayList<>();
            collection.find(finalFilter, FindOptions.orderBy("date", SortOrder.Ascending))
                .forEach(doc -> {
                    var record = parseDocument(doc);
                    // Documents that fail to convert come back as null from parseDocument and are
                    // dropped instead of failing the whole query.
                    if (record != null) {
                        result.add(record);
                    }
                });
            return result;
        });
    }

    @Override
    public SearchTrafficStats getStatsByDay(LocalDate from, LocalDate to) {
        Filter filter = buildDateFilter(from, to);
        // The outer key is the date string and the inner key the engine; LinkedHashMap keeps the
        // ascending date order of the query, and engines within a day stay in order of first
        // appearance.
        Map<String, Map<String, Long>> byDateEngine = new LinkedHashMap<>();
        nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            collection.find(filter, FindOptions.orderBy("date", SortOrder.Ascending))
                .forEach(doc -> {
                    String date = doc.get("date", String.class);
                    String engine = doc.get("engine", String.class);
                    var visitsNum = doc.get("visits", Number.class);
                    // Documents missing any of the three fields are skipped rather than counted as
                    // zero.
                    if (date == null || engine == null || visitsNum == null) {
                        return;
                    }
                    long visits = visitsNum.longValue();
                    // Each page path has its own document, so visits for the same date and engine
                    // are summed here: two documents for one day and engine with 3 and 5 visits
                    // give one DailyCount of 8.
                    byDateEngine.computeIfAbsent(date, k -> new LinkedHashMap<>())
                        .merge(engine, visits, Long::sum);
                });
            return null;
        });
        List<SearchTrafficStats.DailyCount> dailyCounts = new ArrayList<>();
        byDateEngine.forEach((date, engineMap) -> {
            engineMap.forEach((engine, count) -> dailyCounts.add(new SearchTrafficStats.DailyCount(date, engine, count)));
        });
        // Only the daily list is filled; the other two lists of the stats object stay empty.
        return new SearchTrafficStats(dailyCounts, List.of(), List.of());
    }

    @Override
    public SearchTrafficStats getDistribution(LocalDate from, LocalDate to) {
        Filter filter = buildDateFilter(from, to);
        Map<String, Long> byEngine = new LinkedHashMap<>();
        nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            collection.find(filter)
                .forEach(doc -> {
                    String engine = doc.get("engine", String.class);
                    var visitsNum = doc.get("visits", Number.class);
                    if (engine == null || visitsNum == null) {
                        return;
                    }
                    // Sums visits per engine over the whole range, ignoring date and page.
                    byEngine.merge(engine, visitsNum.longValue(), Long::sum);
                });
            return null;
        });
        List<SearchTrafficStats.EngineTotal> engineTotals = new ArrayList<>();
        byEngine.forEach((engine, count) -> engineTotals.add(new SearchTrafficStats.EngineTotal(engine, count)));
        // Highest total first; List.sort is stable, so equal totals keep the order in which their
        // engines first appeared.
        engineTotals.sort((a, b) -> Long.compare(b.getCount(), a.getCount()));
        return new SearchTrafficStats(List.of(), engineTotals, List.of());
    }

    @Override
    public List<SearchTrafficStats.LandingPageStat> getTopLandingPages(LocalDate from, LocalDate to, String engine, int limit) {
        Filter filter = buildDateFilter(from, to);
        if (engine != null) {
            filter = Filter.and(filter, FluentFilter.where("engine").eq(engine));
        }
        Map<String, Map<String, Long>> byPageEngine = new LinkedHashMap<>();
        Filter finalFilter = filter;
        nitriteDatabase.withCollection(COLLECTION_NAME, collection -> {
            collection.find(finalFilter)
                .forEach(doc -> {
                    String pagePath = doc.get("pagePath", String.class);
                    String docEngine = doc.get("engine", String.class);
                    var visitsNum = doc.get("visits", Number.class);
                    if (pagePath == null || docEngine == null || visitsNum == null) {
                        return;
                    }
                    // Visits are summed per page path and engine across all dates in the range.
                    byPageEngine.computeIfAbsent(pagePath, k -> new LinkedHashMap<>())
                        .merge(docEngine, visitsNum.longValue(), Long::sum);
                });
            return null;
        });
        List<SearchTrafficStats.LandingPageStat> result = new ArrayList<>();
        byPageEngine.forEach((pagePath, engineMap) -> {
            // With an engine given, the query already holds only that engine, so each page yields
            // at most one entry. Without one, each page yields one entry per engine it was reached
            // from.
            if (engine != null) {
                Long count = engineMap.get(engine);
                if (count != null) {
                    result.add(new SearchTrafficStats.LandingPageStat(pagePath, engine, count));
                }
            } else {
                engineMap.forEach((e, count) ->
                    result.add(new SearchTrafficStats.LandingPageStat(pagePath, e, count)));
            }
        });
        // Entries are sorted by visits, highest first, then cut to limit. With 12 entries and
        // limit 10, the first 10 are returned as a view of the sorted list. A negative limit makes
        // subList throw.
        result.sort((a, b) -> Long.compare(b.getCount(), a.getCount()));
        return result.size() > limit ? result.subList(0, limit) : result;
    }

    /**
     * Both bounds are inclusive and compared as LocalDate.toString strings, whose year-month-day
     * form sorts like the dates themselves for four-digit years; a null bound throws a
     * NullPointerException.
     */
    private Filter buildDateFilter(LocalDate from, LocalDate to) {
        return FluentFilter.where("date").gte(from.toString())
            .and(FluentFilter.where("date").lte(to.toString()));
    }

    /**
     * Joins date, engine and page path with a vertical bar so each combination maps to one
     * document id; null parts become the text null.
     */
    private String buildId(SearchTrafficRecord record) {
        return record.getDate() + "|" + record.getEngine() + "|" + record.getPagePath();
    }

    /**
     * Copies the document's key-value pairs into a map and lets the mapper bind it to a record;
     * any conversion error is logged with the document and returns null, which listByDateRange
     * skips.
     */
    private SearchTrafficRecord parseDocument(Document doc) {
        try {
            Map<String, Object> map = new HashMap<>();
            for (var pair : doc) {
                map.put(pair.getFirst(), pair.getSecond());
            }
            return objectMapper.convertValue(map, SearchTrafficRecord.class);
        } catch (Exception e) {
            log.warn("Failed to parse search traffic record document: {}", doc, e);
            return null;
        }
    }
}
