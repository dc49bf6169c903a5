package run.halo.app.migration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.BackupRootGetter;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Platform stand-in: the backup runner. A new backup gets a zip of every stored extension (one
 * JSON file each, extensions/{group}/{plural}/{name}.json) under the backup root, then its phase
 * and file name. A backup is deleted when it expires, and its file with it.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class BackupReconciler implements Reconciler<Reconciler.Request> {

    private static final String FINALIZER = "backup-file-cleaner";

    private final ExtensionClient client;

    private final SchemeManager schemeManager;

    private final BackupRootGetter backupRoot;

    @Override
    public Result reconcile(Request request) {
        return client.fetch(Backup.class, request.name()).map(backup -> {
            var status = backup.getStatus();
            if (ExtensionUtil.isDeleted(backup)) {
                if (ExtensionUtil.removeFinalizers(backup.getMetadata(), Set.of(FINALIZER))) {
                    deleteFile(status.getFilename());
                    client.update(backup);
                }
                return Result.doNotRetry();
            }
            var expiresAt = backup.getSpec().getExpiresAt();
            if (expiresAt != null && !Instant.now().isBefore(expiresAt)) {
                client.delete(backup);
                // Once more, to drop the file and the finalizer.
                return Result.requeue(Duration.ZERO);
            }
            if (status.getPhase() == null || status.getPhase() == Backup.Phase.PENDING) {
                ExtensionUtil.addFinalizers(backup.getMetadata(), Set.of(FINALIZER));
                try {
                    status.setFilename(write(backup.getMetadata().getName() + ".zip"));
                    status.setPhase(Backup.Phase.SUCCEEDED);
                } catch (IOException | RuntimeException e) {
                    log.error("Backup {} failed", request.name(), e);
                    status.setPhase(Backup.Phase.FAILED);
                }
                client.update(backup);
            }
            return expiresAt == null ? Result.doNotRetry()
                : new Result(true, Duration.between(Instant.now(), expiresAt));
        }).orElseGet(Result::doNotRetry);
    }

    private String write(String filename) throws IOException {
        Path file = backupRoot.get().resolve(filename);
        Files.createDirectories(file.getParent());
        try (var zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Scheme scheme : schemeManager.schemes()) {
                String group = scheme.groupVersionKind().group();
                String folder = "extensions/" + (group.isEmpty() ? "" : group + "/")
                    + scheme.plural() + "/";
                for (Extension extension : client.list(scheme.type(), null, null)) {
                    zip.putNextEntry(
                        new ZipEntry(folder + extension.getMetadata().getName() + ".json"));
                    zip.write(JsonUtils.objectToJson(extension).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        }
        return filename;
    }

    private void deleteFile(String filename) {
        if (filename == null) {
            return;
        }
        try {
            Files.deleteIfExists(backupRoot.get().resolve(filename));
        } catch (IOException e) {
            log.warn("Could not delete backup file {}", filename, e);
        }
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder.extension(new Backup()).build();
    }
}
