/*
 * Keeps one embedded Nitrite document database in an MVStore file, with timestamped JSON exports
 * that serve as both backups and the source for startup recovery. Construction removes leftover
 * temp files, then opens the file; if the file is missing or fails to open, it restores from the
 * newest readable JSON backup. Public methods synchronize on the instance and share the mutable db
 * field, which the backup paths close and replace. Every twelve hours the live instance is
 * flushed, closed, exported, rebuilt into a fresh file and reopened. On shutdown the live instance
 * is exported and closed, and the .nitrite file is deleted when that export succeeded.
 */
package run.halo.seo.tools.nitrite;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.dizitart.no2.Nitrite;
import org.dizitart.no2.collection.NitriteCollection;
import org.dizitart.no2.exceptions.NitriteIOException;
import org.dizitart.no2.mvstore.MVStoreModule;
import org.dizitart.no2.store.NitriteStore;
import org.dizitart.no2.support.exchange.ExportOptions;
import org.dizitart.no2.support.exchange.Exporter;
import org.dizitart.no2.support.exchange.ImportOptions;
import org.dizitart.no2.support.exchange.Importer;
import org.h2.mvstore.MVStore;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import run.halo.app.infra.BackupRootGetter;

@Component
@Slf4j
public class NitriteDatabase implements DisposableBean {

    private static final DateTimeFormatter BACKUP_TS_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    /**
     * Number of JSON backups rotateTimestampedBackups keeps after each scheduled or shutdown
     * backup.
     */
    private static final int MAX_TIMESTAMPED_BACKUPS = 2;

    /**
     * Not final because reopenCurrentDatabase assigns a new instance after a scheduled backup;
     * every read happens inside a synchronized method.
     */
    private Nitrite db;
    private final Path dbPath;

    /**
     * Spring entry point: derives the file location from the host's backup root, then runs the
     * path constructor.
     */
    @Autowired
    public NitriteDatabase(BackupRootGetter backupRootGetter) {
        this(resolveDbPath(backupRootGetter));
    }

    /**
     * The order matters: the directory must exist before it is listed for temp cleanup, and the
     * cleanup runs before any instance opens files in it.
     */
    public NitriteDatabase(Path dbPath) {
        this.dbPath = dbPath;
        dbPath.getParent().toFile().mkdirs();
        cleanupOrphanedTempFiles(dbPath);
        this.db = openWithRecovery(dbPath);
    }

    /**
     * Only the lookup is under the lock; the returned collection belongs to the current instance,
     * which scheduledBackup and destroy close.
     */
    public synchronized NitriteCollection getCollection(String name) {
        return db.getCollection(name);
    }

    /**
     * The callback runs while this object's lock is held, so it cannot overlap a scheduled backup,
     * rebuild or shutdown, and those wait until it returns.
     */
    public synchronized <T> T withCollection(String name, CollectionCallback<T> callback) {
        return callback.apply(db.getCollection(name));
    }

    /**
     * Skips closed instances and commits only when there are unsaved changes, so it is cheap to
     * call often.
     */
    public synchronized void commit() {
        if (!db.isClosed() && db.hasUnsavedChanges()) {
            db.commit();
        }
    }

    public synchronized void sync() {
        sync(this.db);
    }

    /**
     * Reads the store's private "mvStore" field by reflection to reach MVStore.sync, which forces
     * written data to disk; a missing field, a closed store or any other failure is logged rather
     * than thrown.
     */
    private static void sync(Nitrite database) {
        try {
            NitriteStore<?> store = database.getStore();
            Field mvStoreField = store.getClass().getDeclaredField("mvStore");
            mvStoreField.setAccessible(true);
            MVStore mvStore = (MVStore) mvStoreField.get(store);
            mvStore.sync();
        } catch (Exception e) {
            log.warn("Failed to sync Nitrite database", e);
        }
    }

    /**
     * Uses the same reflective access as sync to call MVStore.compactFile on the live store;
     * errors are logged and the database stays open.
     */
    public synchronized void compact() {
        if (db.isClosed()) {
            return;
        }
        try {
            NitriteStore<?> store = db.getStore();
            Field mvStoreField = store.getClass().getDeclaredField("mvStore");
            mvStoreField.setAccessible(true);
            MVStore mvStore = (MVStore) mvStoreField.get(store);
            mvStore.compactFile(10000);
            log.info("Database compacted successfully, file size should be reduced");
        } catch (Exception e) {
            log.warn("Failed to compact Nitrite database", e);
        }
    }

    /**
     * Six-field Spring cron with second and minute 0 and an hour step of 12, so it fires at 00:00
     * and 12:00 each day.
     */
    @Scheduled(cron = "0 0 */12 * * *")
    public synchronized void scheduledBackup() {
        if (db.isClosed()) {
            return;
        }
        log.info("Running scheduled Nitrite database backup");
        // Flush pending in-memory changes before exporting the source store.
        commit();
        // Forces the committed pages to disk so the separate instance opened by the export reads
        // the current data.
        sync();

        // The JSON export opens its own Nitrite instance on the same file, so the
        // live instance is closed first.
        closeCurrentDatabase();

        try {
            // The steps run in order: export a new JSON backup, trim to the newest two (the new
            // one included), then rewrite the .nitrite file only if some backup exists.
            createTimestampedJsonBackup(dbPath);
            rotateTimestampedBackups(dbPath, MAX_TIMESTAMPED_BACKUPS);
            rebuildFromLatestBackup(dbPath);
        } finally {
            // Runs even if a step throws; reopening goes through openWithRecovery, so a file left
            // unreadable by the rebuild is restored from the backups.
            reopenCurrentDatabase();
        }
    }

    /**
     * Does nothing if the instance is already closed, which stops a second call from exporting or
     * deleting again.
     */
    @Override
    public synchronized void destroy() {
        if (!db.isClosed()) {
            log.info("Closing Nitrite seo-tools database");
            boolean backupSucceeded = createShutdownBackup();
            // Rotation runs even when the export failed, so older backups are still trimmed.
            rotateTimestampedBackups(dbPath, MAX_TIMESTAMPED_BACKUPS);
            if (backupSucceeded) {
                try {
                    // The file is removed only after a good export, so at the next start the
                    // missing file makes openWithRecovery import the newest JSON into a fresh,
                    // compact store.
                    Files.deleteIfExists(dbPath);
                    log.info("Deleted .nitrite file after shutdown backup; next startup will restore compactly from JSON");
                } catch (IOException e) {
                    log.warn("Failed to delete .nitrite file after shutdown backup", e);
                }
            }
        }
    }

    /**
     * Exports through the still-open live instance instead of opening a second one on the file,
     * writing to a ".json.tmp" name and then moving it into place; recovery only lists names
     * ending in ".json", so a half-written export is never a candidate. The live instance is
     * closed on every path, and the result tells destroy whether deleting the file is allowed.
     */
    private boolean createShutdownBackup() {
        String timestamp = java.time.LocalDateTime.now().format(BACKUP_TS_FORMAT);
        Path target = dbPath.resolveSibling(dbPath.getFileName() + ".bak-" + timestamp + ".json");
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        boolean succeeded = false;
        try {
            // The factory hands the exporter this already-open instance instead of building a new
            // one.
            Nitrite liveDb = db;
            ExportOptions exportOptions = new ExportOptions();
            exportOptions.setNitriteFactory(() -> liveDb);
            Exporter.withOptions(exportOptions).exportTo(temp.toFile());
            moveReplacing(temp, target);
            log.info("Shutdown backup created at {}", target);
            succeeded = true;
        } catch (Exception e) {
            log.warn("Failed to create shutdown backup at {}", target, e);
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        } finally {
            if (!db.isClosed()) {
                db.close();
            }
        }
        return succeeded;
    }

    /**
     * Guarded so a repeated close on an instance that is already closed is skipped.
     */
    private void closeCurrentDatabase() {
        if (!db.isClosed()) {
            db.close();
        }
    }

    /**
     * Replaces the field only when the current instance is closed; the recovery logic can restore
     * a backup into the file before it is opened.
     */
    private void reopenCurrentDatabase() {
        if (db.isClosed()) {
            this.db = openWithRecovery(dbPath);
        }
    }

    /**
     * Work run on a collection while the database lock is held; see withCollection.
     */
    @FunctionalInterface
    public interface CollectionCallback<T> {
        T apply(NitriteCollection collection);
    }

    // -------------------------------------------------------------------------
    // Startup recovery
    // -------------------------------------------------------------------------

    /**
     * Opens the live .nitrite file. On open failure recovery is attempted from the
     * timestamped JSON backups, newest first.
     *
     * The corrupted file is renamed with a {@code .corrupted.} suffix so the next restart
     * doesn't retry the same corrupt file.
     */
    private static Nitrite openWithRecovery(Path dbPath) {
        // With no file, the newest importable backup is written first; if there is none,
        // openOrCreate below creates an empty database.
        if (!Files.exists(dbPath)) {
            restoreFirstAvailable(dbPath);
        }
        try {
            return openDatabase(dbPath);
        } catch (NitriteIOException e) {
            // A thread can be interrupted for reasons unrelated to database
            // corruption. Recovering from that path would archive a healthy
            // database and silently reset to a backup. Retry once, then let the
            // application start fail visibly if the thread is still interrupted.
            if (hasCause(e, ClosedByInterruptException.class)) {
                // Clears the thread's interrupt flag so the retry is not cut short by the same
                // pending interrupt.
                Thread.interrupted();
                log.warn("Database open at {} was interrupted by thread interrupt, retrying once", dbPath);
                try {
                    return openDatabase(dbPath);
                } catch (NitriteIOException retryEx) {
                    if (hasCause(retryEx, ClosedByInterruptException.class)) {
                        Thread.interrupted();
                        log.warn("Database open at {} still interrupted after retry, propagating as startup failure", dbPath);
                        throw retryEx;
                    }
                    log.warn("Nitrite database at {} is corrupted, attempting recovery...", dbPath, retryEx);
                    return recoverDatabase(dbPath);
                }
            }
            log.warn("Nitrite database at {} is corrupted, attempting recovery...", dbPath, e);
            return recoverDatabase(dbPath);
        }
    }

    /**
     * Walks the cause chain starting with t itself, so a ClosedByInterruptException wrapped at any
     * depth is found.
     */
    private static boolean hasCause(Throwable t, Class<? extends Throwable> causeType) {
        for (Throwable current = t; current != null; current = current.getCause()) {
            if (causeType.isInstance(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the bad file aside, then imports candidates newest first and returns the first one
     * that also opens; with two backups where the newer import fails, its partial file is deleted
     * and the older one is tried. If every candidate fails, an empty database is created, and an
     * error from that last open is not caught.
     */
    private static Nitrite recoverDatabase(Path dbPath) {
        archiveCorrupted(dbPath);

        for (Path candidate : recoveryChain(dbPath)) {
            if (!Files.exists(candidate)) {
                continue;
            }
            log.info("Attempting restore from {}", candidate);
            try {
                restoreCandidate(candidate, dbPath);
                Nitrite restored = openDatabase(dbPath);
                log.info("Database successfully restored from {}", candidate);
                return restored;
            } catch (Exception e) {
                log.warn("Restore from {} failed, trying next candidate", candidate, e);
                // Remove the partially-restored or corrupt live file so next iteration can
                // import cleanly
                try { Files.deleteIfExists(dbPath); } catch (IOException ignored) {}
            }
        }

        log.warn("All backup candidates exhausted. Starting fresh - stored push/crawl/traffic history is lost.");
        return openDatabase(dbPath);
    }

    /**
     * Only imports; opening happens in openWithRecovery. If that open fails, recoverDatabase
     * archives the imported file and walks the same candidates again.
     */
    private static void restoreFirstAvailable(Path dbPath) {
        for (Path candidate : recoveryChain(dbPath)) {
            if (!Files.exists(candidate)) {
                continue;
            }
            log.info("Main db missing, restoring from {} before open", candidate);
            try {
                restoreCandidate(candidate, dbPath);
                return;
            } catch (Exception e) {
                log.warn("Pre-open restore from {} failed, trying next candidate", candidate, e);
                try { Files.deleteIfExists(dbPath); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Package-visible list of restore candidates, newest first; currently the timestamped JSON
     * backups only.
     */
    static List<Path> recoveryChain(Path dbPath) {
        return timestampedBackups(dbPath);
    }

    /**
     * Same filters as rotation but sorted in descending name order, which the fixed-width stamp
     * makes newest first; a listing error yields an empty list, so recovery falls through to a
     * fresh database.
     */
    private static List<Path> timestampedBackups(Path dbPath) {
        Path dir = dbPath.getParent();
        String tsPrefix = dbPath.getFileName() + ".bak-";
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(p -> p.getFileName().toString().startsWith(tsPrefix))
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.<Path, String>comparing(p -> p.getFileName().toString()).reversed())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.warn("Could not list timestamped backups for recovery in {}", dir, e);
            return List.of();
        }
    }

    /**
     * If the file cannot be moved aside it is deleted instead, so the next open does not hit the
     * same corrupt data; if the delete also fails, the error is logged and the import still
     * deletes the file before writing.
     */
    private static void archiveCorrupted(Path dbPath) {
        try {
            archiveIfExists(dbPath);
        } catch (IOException archiveEx) {
            log.error("Could not archive corrupted database file, attempting delete", archiveEx);
            try {
                Files.deleteIfExists(dbPath);
            } catch (IOException deleteEx) {
                log.error("Could not delete corrupted database file at {}, startup may fail again", dbPath, deleteEx);
            }
        }
    }

    // -------------------------------------------------------------------------
    // 12-hour post-backup rebuild
    // -------------------------------------------------------------------------

    private static void rebuildFromLatestBackup(Path dbPath) {
        if (timestampedBackups(dbPath).isEmpty()) {
            log.debug("No JSON backups found, skipping post-backup rebuild");
            return;
        }

        log.info("Compacting database by rebuilding into a fresh MVStore file");
        // This name matches the pattern cleanupOrphanedTempFiles removes, so a rebuild cut off
        // midway is cleared at the next start.
        Path temp = dbPath.resolveSibling(dbPath.getFileName() + ".compact.tmp");
        try {
            // openOrCreate would reopen a leftover file and add to its contents, so any earlier
            // temp copy is removed first.
            Files.deleteIfExists(temp);

            // Copy through documents and let Nitrite rebuild indexes, producing a
            // fresh, compact MVStore file at the temporary path.
            Nitrite source = openDatabase(dbPath);
            Nitrite target = null;
            try {
                target = openDatabase(temp);
                for (String name : source.listCollectionNames()) {
                    NitriteCollection src = source.getCollection(name);
                    org.dizitart.no2.collection.NitriteCollection dst = target.getCollection(name);

                    // Each index is recreated with its type and fields before the documents are
                    // copied, so inserted documents are indexed as they arrive.
                    src.listIndices().forEach(idx -> dst.createIndex(
                            org.dizitart.no2.index.IndexOptions.indexOptions(idx.getIndexType()),
                            idx.getFields().getFieldNames().toArray(String[]::new)
                    ));

                    src.find().forEach(dst::insert);
                }
                // Both instances are closed in the finally block before the move, so the temp file
                // is complete and neither file is held open when it replaces the live one.
                target.commit();
            } finally {
                source.close();
                if (target != null) {
                    target.close();
                }
            }

            // On any failure the temp file is deleted and the original file stays in place for
            // reopenCurrentDatabase.
            moveReplacing(temp, dbPath);
            log.info("Database successfully compacted");
        } catch (Exception e) {
            log.warn("Failed to compact database, proceeding with existing file", e);
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // Backup helpers
    // -------------------------------------------------------------------------

    static void createBackup(Path dbPath) {
        // Package-visible alias for createTimestampedJsonBackup.
        createTimestampedJsonBackup(dbPath);
    }

    static void createTimestampedBackup(Path dbPath) {
        // Package-visible alias for createTimestampedJsonBackup.
        createTimestampedJsonBackup(dbPath);
    }

    /**
     * Does nothing when the database file is absent. It exports through a new instance on dbPath,
     * so scheduledBackup closes the live one first, and failures are logged with the temp file
     * removed rather than thrown.
     */
    static void createTimestampedJsonBackup(Path dbPath) {
        if (!Files.exists(dbPath)) {
            return;
        }
        String timestamp = java.time.LocalDateTime.now().format(BACKUP_TS_FORMAT);
        Path target = dbPath.resolveSibling(dbPath.getFileName() + ".bak-" + timestamp + ".json");
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            exportDatabase(dbPath, temp);
            moveReplacing(temp, target);
            log.info("Timestamped database backup created at {}", target);
        } catch (Exception e) {
            log.warn("Failed to create timestamped database backup at {}", target, e);
            try { Files.deleteIfExists(temp); } catch (IOException ignored) {}
        }
    }

    /**
     * Sorts ascending so the oldest names come first and deletes from the front: with three
     * backups and maxCount 2, toDelete is 1 and only the oldest goes; with two or fewer the loop
     * does not run.
     */
    static void rotateTimestampedBackups(Path dbPath, int maxCount) {
        Path dir = dbPath.getParent();
        String prefix = dbPath.getFileName() + ".bak-";
        try (Stream<Path> stream = Files.list(dir)) {
            List<Path> backups = stream
                    .filter(p -> p.getFileName().toString().startsWith(prefix))
                    .filter(p -> p.getFileName().toString().endsWith(".json"))
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .collect(Collectors.toList());

            int toDelete = backups.size() - maxCount;
            for (int i = 0; i < toDelete; i++) {
                Path old = backups.get(i);
                try {
                    Files.deleteIfExists(old);
                    log.debug("Rotated old timestamped backup: {}", old);
                } catch (IOException e) {
                    log.warn("Failed to delete old backup {}", old, e);
                }
            }
        } catch (IOException e) {
            log.warn("Failed to list backups for rotation in {}", dir, e);
        }
    }

    /**
     * The random suffix gives every archived copy its own name, so repeated failures never
     * overwrite an earlier archive and the move needs no replace option.
     */
    private static void archiveIfExists(Path dbPath) throws IOException {
        if (!Files.exists(dbPath)) {
            return;
        }
        Path archive = dbPath.resolveSibling(
                dbPath.getFileName() + ".corrupted." + UUID.randomUUID());
        Files.move(dbPath, archive);
        log.info("Corrupted database archived to {}", archive);
    }

    /**
     * Removes the two temp names this class writes: the rebuild's ".compact.tmp" and the export's
     * ".bak-…json.tmp", both left behind when a process stops mid-write.
     */
    private static void cleanupOrphanedTempFiles(Path dbPath) {
        Path dir = dbPath.getParent();
        String baseName = dbPath.getFileName().toString();
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        return name.equals(baseName + ".compact.tmp")
                                || (name.startsWith(baseName + ".bak-") && name.endsWith(".json.tmp"));
                    })
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                            log.info("Cleaned up orphaned temp file: {}", p);
                        } catch (IOException e) {
                            log.warn("Failed to delete orphaned temp file: {}", p, e);
                        }
                    });
        } catch (IOException e) {
            log.warn("Failed to scan for orphaned temp files in {}", dir, e);
        }
    }

    /**
     * Opens the database at {@code sourceDbPath} internally and exports all collections,
     * indices, and documents to a JSON file at {@code targetPath}.
     */
    private static void exportDatabase(Path sourceDbPath, Path targetPath) throws IOException {
        ExportOptions exportOptions = new ExportOptions();
        exportOptions.setNitriteFactory(() -> openDatabase(sourceDbPath));
        Exporter.withOptions(exportOptions).exportTo(targetPath.toFile());
    }

    /**
     * Deletes {@code targetDbPath}, then imports {@code sourceJsonPath} into it.
     */
    private static void importDatabase(Path sourceJsonPath, Path targetDbPath) throws IOException {
        // Deleting first makes the import land in an empty store; openOrCreate would otherwise
        // open the existing file and mix old and restored documents.
        Files.deleteIfExists(targetDbPath);
        ImportOptions importOptions = new ImportOptions();
        importOptions.setNitriteFactory(() -> openDatabase(targetDbPath));
        Importer.withOptions(importOptions).importFrom(sourceJsonPath.toFile());
    }

    private static void restoreCandidate(Path candidate, Path dbPath) throws IOException {
        importDatabase(candidate, dbPath);
    }

    /**
     * Tries an atomic replace so the target is either the old or the new file; filesystems without
     * atomic moves fall back to a plain replacing move.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * openOrCreate creates an empty database when no file exists; open failures surface as
     * exceptions that openWithRecovery catches as NitriteIOException.
     */
    private static Nitrite openDatabase(Path dbPath) {
        return Nitrite.builder()
                .loadModule(storeModule(dbPath))
                .openOrCreate();
    }

    /**
     * Builds the MVStore settings for the given file, with compression turned on.
     */
    private static MVStoreModule storeModule(Path dbPath) {
        return MVStoreModule.withConfig()
                .filePath(dbPath.toFile())
                .compress(true)
                .build();
    }

    private static Path resolveDbPath(BackupRootGetter backupRootGetter) {
        // The data directory is "plugins/seo-tools" beside the backup root, and the database file
        // inside it is "seo-tools.nitrite".
        Path pluginDataDir = backupRootGetter.get().getParent().resolve("plugins/seo-tools");
        pluginDataDir.toFile().mkdirs();
        return pluginDataDir.resolve("seo-tools.nitrite");
    }
}
