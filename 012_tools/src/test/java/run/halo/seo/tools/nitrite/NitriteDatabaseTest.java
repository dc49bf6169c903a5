package run.halo.seo.tools.nitrite;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import org.dizitart.no2.collection.Document;
import org.dizitart.no2.index.IndexOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database's JSON backups: written on shutdown and by the schedule, at most two kept, and
 * read back, indexes included, when the database file is missing.
 */
class NitriteDatabaseTest {

    @TempDir
    Path dir;

    @Test
    void backupsRestoreTheDataAndAreRotated() throws Exception {
        Path file = dir.resolve("seo-tools.nitrite");
        var db = new NitriteDatabase(file);
        db.withCollection("crawl-records", c -> {
            c.createIndex(IndexOptions.indexOptions("NonUnique"), "spiderVendor");
            return c.insert(Document.createDocument("id", "a").put("spiderVendor", "Bing"));
        });
        Files.writeString(dir.resolve("seo-tools.nitrite.bak-200001010000.json"), "{}");
        Files.writeString(dir.resolve("seo-tools.nitrite.bak-200001010001.json"), "{}");
        db.scheduledBackup();
        db.destroy();
        assertThat(file).doesNotExist();
        try (var backups = Files.list(dir)) {
            assertThat(backups.map(p -> p.getFileName().toString()))
                .hasSize(2).contains("seo-tools.nitrite.bak-200001010001.json");
        }

        var restored = new NitriteDatabase(file);
        boolean restoredData = restored.withCollection("crawl-records",
            c -> c.hasIndex("spiderVendor") && "Bing".equals(c.find().firstOrNull()
                .get("spiderVendor")));
        assertThat(restoredData).isTrue();
        restored.destroy();
    }
}
