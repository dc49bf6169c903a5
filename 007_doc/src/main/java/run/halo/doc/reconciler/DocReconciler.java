/*
 * Marks a Doc as in progress when its head snapshot differs from its release snapshot. It then
 * copies that flag and the doc's published state onto the DocTree named in the doc's spec. The
 * tree is saved before the doc. A missing doc or tree is skipped, and the request is never
 * retried.
 */
package run.halo.doc.reconciler;

import static run.halo.doc.extensions.Doc.isPublished;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;

@Component
@RequiredArgsConstructor
public class DocReconciler implements Reconciler<Request> {

    private final ExtensionClient client;

    @Override
    public Result reconcile(Request request) {
        this.client.fetch(Doc.class, request.name()).ifPresent(doc -> {
            var headSnapshot = doc.getSpec().getHeadSnapshot();
            var releaseSnapshot = doc.getSpec().getReleaseSnapshot();
            // In progress means there are unreleased edits: head "s2" against release "s1" gives
            // true, while equal snapshots give false.
            doc.getStatus().setInProgress(!headSnapshot.equals(releaseSnapshot));
            // sync status to doc tree
            var docTreeName = doc.getSpec().getDocTreeName();
            client.fetch(DocTree.class, docTreeName)
                .ifPresent(docTree -> {
                    // This reads the flag set a few lines above, so the order matters: moving it
                    // earlier would copy the stale stored value onto the tree.
                    docTree.getStatus().setInProgress(doc.getStatus().isInProgress());
                    docTree.getStatus().setPublished(isPublished(doc));
                    client.update(docTree);
                });
            // The doc is saved after its tree, so a failure while updating the tree leaves the
            // doc's new in-progress flag unsaved.
            client.update(doc);
        });
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new Doc())
            .build();
    }
}
