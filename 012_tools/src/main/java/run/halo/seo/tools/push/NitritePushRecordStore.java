/*
 * Keeps push records as documents in a Nitrite collection named push-records, reached through
 * NitriteDatabase.withCollection, which hands each callback the collection and returns the
 * callback's result. A record is written by serializing it with Jackson into a map and upserting
 * it by its id field. It is read back by copying each document into a map and converting that map
 * to PushRecord. Most list methods sort by pushedAt, newest first, while the URL lookup and the
 * engine paging filter or slice that sorted list in memory. Indexes on searchEngine, status and
 * pushedAt are created once, when the store is built.
 */
package run.halo.seo.tools.push;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.dizitart.no2.collection.Document;
import org.dizitart.no2.collection.DocumentCursor;
import org.dizitart.no2.collection.FindOptions;
import org.dizitart.no2.collection.UpdateOptions;
import org.dizitart.no2.common.SortOrder;
import org.dizitart.no2.common.tuples.Pair;
import org.dizitart.no2.filters.Filter;
import org.dizitart.no2.filters.FluentFilter;
import org.dizitart.no2.index.IndexOptions;
import org.springframework.stereotype.Component;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.seo.tools.nitrite.NitriteDatabase;

@Slf4j
@Component
public class NitritePushRecordStore implements PushRecordStore {

    private static final String COLLECTION_NAME = "push-records";

    private final NitriteDatabase nitriteDatabase;

    private final ObjectMapper objectMapper;

    public NitritePushRecordStore(NitriteDatabase nitriteDatabase) {
        this.nitriteDatabase = nitriteDatabase;
        // Writing and reading both go through this one mapper, a copy of the shared JsonUtils
        // mapper, so a record converts back with the same field shape it was stored with.
        this.objectMapper = JsonUtils.mapper().copy();

        // Create indexes for efficient querying
        nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            // Each index is created only when hasIndex reports it missing, so building the store
            // again on an existing database does not create the same index twice.
            if (!c.hasIndex("searchEngine")) {
                c.createIndex(IndexOptions.indexOptions("NonUnique"), "searchEngine");
            }
            if (!c.hasIndex("status")) {
                c.createIndex(IndexOptions.indexOptions("NonUnique"), "status");
            }
            if (!c.hasIndex("pushedAt")) {
                c.createIndex(IndexOptions.indexOptions("NonUnique"), "pushedAt");
            }
            // The callback has to return a value, and index setup has no result.
            return null;
        });
    }

    @Override
    public void save(PushRecord record) {
        // The id and pushedAt are set on the caller's own object, so after save the passed record
        // carries them. An id is a random UUID only when none was set, and a record with an
        // existing id replaces the stored document.
        if (record.getId() == null) {
            record.setId(UUID.randomUUID().toString());
        }
        if (record.getPushedAt() == null) {
            record.setPushedAt(Instant.now());
        }
        try {
            // Writing to a JSON string and reading it back as a map turns nested objects and types
            // such as Instant into plain map values that Document.createDocument can hold.
            String json = objectMapper.writeValueAsString(record);
            var map = objectMapper.readValue(
                json, new TypeReference<Map<String, Object>>() {
                });
            Document doc = Document.createDocument(map);
            nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
                // updateOptions(true) makes this an upsert: with no document matching the id, doc
                // is inserted, and otherwise the match is overwritten.
                c.update(FluentFilter.where("id").eq(record.getId()),
                    doc, UpdateOptions.updateOptions(true));
                return null;
            });
        } catch (Exception e) {
            log.error("Failed to serialize push record", e);
            // Serialization and storage errors both end up here and are rethrown unchecked, so the
            // caller sees save fail instead of losing the record quietly.
            throw new RuntimeException("Failed to save push record", e);
        }
    }

    @Override
    public List<PushRecord> listAll() {
        return nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            List<PushRecord> result = new ArrayList<>();
            c.find(FindOptions.orderBy("pushedAt", SortOrder.Descending))
                .forEach(doc -> {
                    // parseDocument returns null for a document that does not convert, and
                    // skipping it keeps one bad entry from failing the whole list.
                    PushRecord record = parseDocument(doc);
                    if (record != null) {
                        result.add(record);
                    }
                });
            return result;
        });
    }

    @Override
    public List<PushRecord> listByEngine(String searchEngine) {
        return nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            List<PushRecord> result = new ArrayList<>();
            c.find(FluentFilter.where("searchEngine").eq(searchEngine),
                    FindOptions.orderBy("pushedAt", SortOrder.Descending))
                .forEach(doc -> {
                    PushRecord record = parseDocument(doc);
                    if (record != null) {
                        result.add(record);
                    }
                });
            return result;
        });
    }

    @Override
    public List<PushRecord> listByUrl(String url) {
        // Loads every record and checks each urls list in memory, so a URL matches both a single
        // push and a batch that contained it, and the newest-first order is kept.
        return listAll().stream()
            .filter(record -> record.getUrls().contains(url))
            .toList();
    }

    @Override
    public List<PushRecord> listByStatus(PushRecord.Status status) {
        return nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            List<PushRecord> result = new ArrayList<>();
            // The status is matched by the enum's name() text.
            c.find(FluentFilter.where("status").eq(status.name()),
                    FindOptions.orderBy("pushedAt", SortOrder.Descending))
                .forEach(doc -> {
                    PushRecord record = parseDocument(doc);
                    if (record != null) {
                        result.add(record);
                    }
                });
            return result;
        });
    }

    @Override
    public List<PushRecord> listPaged(int page, int size) {
        return nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            List<PushRecord> result = new ArrayList<>();
            // Skip and limit run inside the query. For example, page 2 with size 20 skips the 40
            // newest records and returns at most 20. The long cast does the multiplication in long
            // arithmetic.
            c.find(FindOptions.orderBy("pushedAt", SortOrder.Descending)
                    .skip((long) page * size)
                    .limit(size))
                .forEach(doc -> {
                    PushRecord record = parseDocument(doc);
                    if (record != null) {
                        result.add(record);
                    }
                });
            return result;
        });
    }

    @Override
    public List<PushRecord> listPagedByEngine(String searchEngine, int page, int size) {
        // The engine's full sorted list is sliced in memory. With 45 records, page 2 and size 20
        // give fromIndex 40 and toIndex min(60, 45) = 45, so 5 records. Page 3 gives fromIndex 60,
        // past the end, and an empty list. A negative fromIndex also gives an empty list.
        List<PushRecord> all = listByEngine(searchEngine);
        int fromIndex = page * size;
        if (fromIndex >= all.size() || fromIndex < 0) {
            return List.of();
        }
        int toIndex = Math.min(fromIndex + size, all.size());
        // subList returns a view over the list built by listByEngine, not a separate list.
        return all.subList(fromIndex, toIndex);
    }

    @Override
    public long count() {
        // Counts every document, including any that parseDocument would skip.
        return nitriteDatabase.withCollection(COLLECTION_NAME,
            c -> c.size());
    }

    @Override
    public long countByEngine(String searchEngine) {
        return nitriteDatabase.withCollection(COLLECTION_NAME,
            c -> c.find(FluentFilter.where("searchEngine").eq(searchEngine)).size());
    }

    @Override
    public void deleteOlderThan(Instant cutoff) {
        long deleted = nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            var result = c.remove(
                FluentFilter.where("pushedAt").lt(cutoff.toString()));
            return result.getAffectedCount();
        });
        log.debug("Deleted {} push records older than {}", deleted, cutoff);
    }

    @Override
    public void deleteExcess(long keepCount) {
        // The oldest overflow is found and removed inside one callback. For example, 1200 records
        // with keepCount 1000 select the 200 earliest by pushedAt and remove each one by id. With
        // 1000 records or fewer, nothing is removed.
        List<String> toDelete = nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            long total = c.size();
            if (total <= keepCount) {
                return List.<String>of();
            }
            List<String> ids = new ArrayList<>();
            c.find(FindOptions.orderBy("pushedAt", SortOrder.Ascending)
                    .limit(total - keepCount))
                .forEach(doc -> {
                    String id = doc.get("id", String.class);
                    // A document without a string id can't be removed by id here, so it is passed
                    // over, and fewer than total minus keepCount may be deleted.
                    if (id != null) {
                        ids.add(id);
                    }
                });
            for (String id : ids) {
                c.remove(FluentFilter.where("id").eq(id));
            }
            return ids;
        });
        log.debug("Deleted {} excess push records, keeping {}", toDelete.size(), keepCount);
    }

    @Override
    public PushRecord findById(String id) {
        return nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            DocumentCursor cursor = c.find(FluentFilter.where("id").eq(id));
            // Returns null both when nothing matches and when the first match fails to convert.
            if (cursor == null || cursor.size() == 0) {
                return null;
            }
            return parseDocument(cursor.firstOrNull());
        });
    }

    @Override
    public void deleteById(String id) {
        nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            c.remove(FluentFilter.where("id").eq(id));
            return null;
        });
    }

    @Override
    public void clearAll() {
        nitriteDatabase.withCollection(COLLECTION_NAME, c -> {
            // Filter.ALL removes every document without dropping the collection itself.
            c.remove(Filter.ALL);
            return null;
        });
    }

    private PushRecord parseDocument(Document doc) {
        try {
            Map<String, Object> map = new HashMap<>();
            // A Document iterates as key-value pairs, and copying them into a HashMap gives
            // Jackson a plain map to convert. A failure is logged together with the document and
            // becomes null, which the callers check or pass on.
            for (Pair<String, Object> entry : doc) {
                map.put(entry.getFirst(), entry.getSecond());
            }
            return objectMapper.convertValue(map, PushRecord.class);
        } catch (Exception e) {
            log.warn("Failed to parse push record document: {}", doc, e);
            return null;
        }
    }
}
