/*
 * Keeps the search index in step with each Doc by reacting to its changes. When a Doc is live, it
 * adds this reconciler's finalizer, converts the Doc and publishes an add request. When a Doc is
 * being deleted and still carries the finalizer, it removes the finalizer, publishes a delete
 * request for the same id and saves the Doc. The finalizer keeps a deleted Doc around until its
 * index entry has been asked to go.
 */
package run.halo.doc.infra.search;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.doc.extensions.Doc;

@Component
@AllArgsConstructor
public class DocLuceneIndexReconciler implements Reconciler<Reconciler.Request> {

    static final String FINALIZER = "manage-lucene-index";

    private final ExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    private final DocumentConverter converter;

    @Override
    public Result reconcile(Request request) {
        client.fetch(Doc.class, request.name())
            .ifPresent(doc -> {
                if (ExtensionUtil.isDeleted(doc)) {
                    // removeFinalizers is true only if the finalizer was present, so a Doc already
                    // cleaned up is left alone and no second delete event is sent.
                    if (ExtensionUtil.removeFinalizers(doc.getMetadata(), Set.of(FINALIZER))) {
                        eventPublisher.publishEvent(new HaloDocumentDeleteRequestEvent(this,
                            List.of(converter.haloDocId(doc))));
                        client.update(doc);
                    }
                    return;
                }
                // The finalizer is set before the update below, so the same save both stores it
                // and guards later deletion.
                ExtensionUtil.addFinalizers(doc.getMetadata(), Set.of(FINALIZER));
                // Blocks until conversion finishes; an error from conversion, such as
                // NotFoundException, leaves reconcile before anything is published or saved.
                var haloDoc = converter.convert(doc).blockOptional()
                    .orElseThrow();
                eventPublisher.publishEvent(new HaloDocumentAddRequestEvent(this, List.of(haloDoc)));
                client.update(doc);
            });
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // With a single worker, requests are handled one at a time.
        return builder.extension(new Doc()).workerCount(1).build();
    }

}
