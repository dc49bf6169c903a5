package org.dizitart.no2.support.exchange;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.collection.Document;
import org.dizitart.no2.collection.NitriteCollection;
import org.dizitart.no2.common.tuples.Pair;

/**
 * Stand-in for Nitrite's exporter: writes every collection of the database, with its indexes
 * and documents, to one JSON file, then closes the database.
 */
public final class Exporter {

    /**
     * Document fields that Nitrite keeps for itself; they are made again on import.
     */
    static final Set<String> RESERVED = Set.of("_id", "_revision", "_modified", "_source");

    static final ObjectMapper MAPPER = new ObjectMapper();

    private final ExportOptions options;

    private Exporter(ExportOptions options) {
        this.options = options;
    }

    public static Exporter withOptions(ExportOptions options) {
        return new Exporter(options);
    }

    public void exportTo(File file) throws IOException {
        Nitrite db = options.getNitriteFactory().get();
        try {
            List<Map<String, Object>> collections = new ArrayList<>();
            for (String name : db.listCollectionNames()) {
                NitriteCollection collection = db.getCollection(name);
                List<Map<String, Object>> indexes = new ArrayList<>();
                collection.listIndices().forEach(index -> indexes.add(Map.of(
                    "type", index.getIndexType(),
                    "fields", index.getFields().getFieldNames())));
                List<Object> documents = new ArrayList<>();
                collection.find().forEach(doc -> documents.add(toMap(doc)));
                collections.add(Map.of("name", name, "indexes", indexes,
                    "documents", documents));
            }
            MAPPER.writeValue(file, Map.of("collections", collections));
        } finally {
            if (!db.isClosed()) {
                db.close();
            }
        }
    }

    private static Map<String, Object> toMap(Document document) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Pair<String, Object> pair : document) {
            if (!RESERVED.contains(pair.getFirst())) {
                map.put(pair.getFirst(), pair.getSecond() instanceof Document nested
                    ? toMap(nested) : pair.getSecond());
            }
        }
        return map;
    }
}
