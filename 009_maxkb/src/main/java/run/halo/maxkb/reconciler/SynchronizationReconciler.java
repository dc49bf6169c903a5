/*
 * Reconciles Synchronization resources. It guards each live resource with a finalizer and skips
 * resources whose status already records MaxKB documents. Otherwise it runs one pass that either
 * pushes the Halo document into the rule's MaxKB datasets or disables its MaxKB documents. The
 * phase moves from PENDING to RUNNING, then to SUCCEEDED, FAILED or CANCELLED, and each change is
 * written by refetching the resource and replacing its status. Every Result it returns is
 * doNotRetry.
 */
package run.halo.maxkb.reconciler;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.Exceptions;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.search.HaloDocument;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.service.MaxKBService;
import run.halo.maxkb.service.SyncRuleService;

@Slf4j
@Component
@RequiredArgsConstructor
public class SynchronizationReconciler implements Reconciler<Reconciler.Request> {
    /**
     * Added to each live Synchronization and removed once the resource is marked deleted, which
     * lets the deletion finish.
     */
    private static final String FINALIZER = "synchronization-protection";

    private final ExtensionClient client;

    private final MaxKBService maxKBService;

    private final SyncRuleService syncRuleService;

    @Override
    public Result reconcile(Request request) {
        // If the resource is already gone, fetch is empty and the request ends with no retry.
        return client.fetch(Synchronization.class, request.name())
            .map(sync -> {
                if (isDeleted(sync)) {
                    // removeFinalizers returns true only when it changed the metadata, so a write
                    // happens only then; addFinalizers below follows the same rule and avoids a
                    // write on every reconcile.
                    if (ExtensionUtil.removeFinalizers(sync.getMetadata(), Set.of(FINALIZER))) {
                        client.update(sync);
                    }
                    return Result.doNotRetry();
                }

                if (ExtensionUtil.addFinalizers(sync.getMetadata(), Set.of(FINALIZER))) {
                    client.update(sync);
                }

                // A status that already holds a MaxKB document id or a non-empty document map
                // counts as done, so repeated reconciles of the same resource do nothing.
                if (hasSynced(sync)) {
                    return Result.doNotRetry();
                }

                return tryToSynchronizeDocument(sync);
            })
            .orElseGet(Result::doNotRetry);
    }

    /**
     * Refetches by name and sets the given status on the fresh copy, so the write carries current
     * metadata rather than the copy read at the start of reconcile. If the resource has vanished,
     * nothing is written.
     */
    private void updateStatus(String name, Synchronization.SynchronizationStatus status) {
        client.fetch(Synchronization.class, name).ifPresent(sync -> {
            sync.setStatus(status);
            client.update(sync);
        });
    }

    private Result tryToSynchronizeDocument(Synchronization sync) {
        Synchronization.SynchronizationStatus status = sync.getStatus();
        String syncName = sync.getMetadata().getName();
        Synchronization.SynchronizationSpec spec = sync.getSpec();
        String docId = spec.getDocId();
        HaloDocument document = spec.getHaloDocument();
        // The lookup blocks before the phase check, and an empty result leaves syncRule null.
        SyncRule syncRule = syncRuleService.getEnabledSyncRule(spec.getRuleName()).block();

        if (Synchronization.Phase.PENDING.equals(status.getPhase())) {
            try {
                // There is a case where the current document has not yet finished synchronizing, but a new synchronization has been received.
                List<Synchronization> runningTasks = client.list(Synchronization.class,
                    s -> Synchronization.Phase.RUNNING.equals(s.getStatus().getPhase())
                         && Objects.equals(s.getSpec().getDocId(), docId),
                    null);
                // This resource is still PENDING, so it never matches its own query. A match means
                // another task for the same docId is RUNNING, and this one is cancelled rather
                // than queued.
                if (!CollectionUtils.isEmpty(runningTasks)) {
                    log.info("Cancel the current synchronization task because there is already a running task for the document {}",
                        docId);
                    status.setPhase(Synchronization.Phase.CANCELLED);
                    status.setFailureReason("TaskConflict");
                    status.setFailureMessage("There is already a running task for the document.");
                    updateStatus(syncName, status);
                    return Result.doNotRetry();
                }

                // RUNNING is persisted before the remote call, so a later reconcile that reads
                // RUNNING knows a run began but never recorded its outcome.
                status.setPhase(Synchronization.Phase.RUNNING);
                status.setStartTimestamp(Instant.now());
                updateStatus(syncName, status);

                Map<String, String> maxkbDocumentIdMap;
                // DELETE disables the docId's MaxKB documents and needs no rule. Any other operate
                // value upserts into the rule's datasets and fails when the rule is missing or not
                // enabled.
                if (spec.getOperate() == Synchronization.Operate.DELETE) {
                    maxkbDocumentIdMap = maxKBService.disableDocument(docId).block();
                } else {
                    if (Objects.isNull(syncRule)) {
                        throw new IllegalStateException("The synchronization rule is not enabled, please check the configuration.");
                    }
                    Set<String> dataset = syncRule.getSpec().getDatasetIds();
                    maxkbDocumentIdMap = maxKBService.syncDocument(dataset, document, spec.isQa()).block();
                    status.setMaxkbDatasetIds(syncRule.getSpec().getDatasetIds());
                }

                status.setPhase(Synchronization.Phase.SUCCEEDED);
                status.setCompletionTimestamp(Instant.now());
                // Storing the returned map makes hasSynced true once the map is non-empty, which
                // stops further runs for this resource.
                status.setMaxkbDocumentMap(maxkbDocumentIdMap);
                updateStatus(syncName, status);

                log.info("Sync document {} into maxkb {} successfully", docId, syncName);
            } catch (Throwable t) {
                // Exceptions.unwrap strips the wrapping that block() adds, so the checks see the
                // original cause. For example, an HTTP error from MaxKB ends as RequestFailed.
                var unwrapped = Exceptions.unwrap(t);
                log.error("Failed to sync document", t);
                status.setPhase(Synchronization.Phase.FAILED);
                if (unwrapped instanceof WebClientResponseException) {
                    status.setFailureReason("RequestFailed");
                } else if (unwrapped instanceof InterruptedException) {
                    status.setFailureReason("Interrupted");
                } else {
                    status.setFailureReason("UnexpectedError");
                }
                status.setFailureMessage(unwrapped.getMessage());
                updateStatus(syncName, status);
            }

        }

        // The branch above leaves no RUNNING phase behind, so this is reached only when the
        // resource was fetched already RUNNING. That means an earlier run stopped before writing
        // its outcome, and the resource is marked FAILED instead of being restarted.
        if (Synchronization.Phase.RUNNING.equals(status.getPhase())) {
            status.setPhase(Synchronization.Phase.FAILED);
            status.setFailureReason("UnexpectedExit");
            status.setFailureMessage("The sync document process may exit abnormally.");
            updateStatus(syncName, status);
        }

        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Watches Synchronization resources; each change queues a request carrying the resource
        // name.
        return builder.extension(new Synchronization())
            .build();
    }

    private boolean isDeleted(Synchronization sync) {
        return ExtensionUtil.isDeleted(sync);
    }

    private boolean hasSynced(Synchronization sync) {
        Synchronization.SynchronizationStatus status = sync.getStatus();
        return StringUtils.hasText(status.getMaxkbDocumentId())
               || !CollectionUtils.isEmpty(status.getMaxkbDocumentMap());
    }
}
