package org.dizitart.no2.support.exchange;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.dizitart.no2.Nitrite;
import org.dizitart.no2.collection.Document;
import org.dizitart.no2.collection.NitriteCollection;
import org.dizitart.no2.index.IndexOptions;

/**
 * Stand-in for Nitrite's importer: reads a file written by the Exporter stand-in into the
 * database, indexes first, then commits and closes it.
 */
public final class Importer {

    private final ImportOptions options;

    private Importer(ImportOptions options) {
        this.options = options;
    }

    public static Importer withOptions(ImportOptions options) {
        return new Importer(options);
    }

    @SuppressWarnings("unchecked")
    public void importFrom(File file) throws IOException {
        JsonNode root = Exporter.MAPPER.readTree(file);
        Nitrite db = options.getNitriteFactory().get();
        try {
            for (JsonNode node : root.path("collections")) {
                NitriteCollection collection = db.getCollection(node.path("name").asText());
                for (JsonNode index : node.path("indexes")) {
                    String[] fields = Exporter.MAPPER.convertValue(index.path("fields"),
                        String[].class);
                    if (!collection.hasIndex(fields)) {
                        collection.createIndex(
                            IndexOptions.indexOptions(index.path("type").asText()), fields);
                    }
                }
                for (JsonNode doc : node.path("documents")) {
                    collection.insert(Document.createDocument(
                        Exporter.MAPPER.convertValue(doc, Map.class)));
                }
            }
            db.commit();
        } finally {
            if (!db.isClosed()) {
                db.close();
            }
        }
    }
}
