/*
 * Stores and reads docs and their content snapshots through the extension client. A save first
 * resolves the current username, then writes the content into a snapshot, then points the doc's
 * head at that snapshot, then creates or updates the doc. A new snapshot is made when head and
 * release name the same snapshot; otherwise the head snapshot is reused. Reads turn the release
 * snapshot into a Content value. Deletion removes the doc together with every snapshot that
 * DocSnapshotLister finds for it.
 */
package run.halo.doc.service.impl;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.doc.extensions.Doc;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.Content;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocSnapshotLister;
import run.halo.doc.utils.MarkdownUtils;
import run.halo.doc.utils.PrincipalUtils;

@Component
@RequiredArgsConstructor
public class DocServiceImpl implements DocService {

    private final ReactiveExtensionClient client;

    private final DocSnapshotLister docSnapshotLister;

    /**
     * Only draftOrUpdateContent uses this, and only when it updates an existing head snapshot of
     * markdown type; newly created snapshots keep the content as supplied.
     */
    static String renderMarkdown(String raw) {
        return MarkdownUtils.renderMarkdown(raw);
    }

    @Override
    public Mono<DocWithContent> draftOrUpdate(Doc doc, Content content) {
        // The username is needed by both the snapshot step and the doc step, so it is resolved
        // first; if it resolves empty, the whole result is empty. The final map ignores updatedDoc
        // and wraps the argument doc, which has been mutated in place with the head snapshot,
        // updater, timestamp and possibly owner.
        return PrincipalUtils.currentUsername()
            .flatMap(username -> draftOrUpdateContent(doc, content, username)
                .flatMap(snapshot -> {
                    // The head must be set before createOrUpdateDoc so the persisted doc refers to
                    // the snapshot just written.
                    doc.getSpec().setHeadSnapshot(snapshot.getMetadata().getName());
                    return createOrUpdateDoc(doc, username);
                })
            ).map(updatedDoc -> new DocWithContent()
                .setDoc(doc)
                .setContent(content)
            );
    }

    @Override
    public Mono<DocWithContent> getPublishedByName(String name) {
        // getByName already errors for a missing doc, so here the empty case only arises when the
        // doc exists but isPublished is false, and that is turned into a NotFoundException too.
        return getByName(name)
            .filter(DocWithContent::isPublished)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("Doc does not exist or is not published")
            ));
    }

    @Override
    public Mono<DocWithContent> getByName(String name) {
        // Content comes from the release snapshot, not the head, so unreleased drafts are not
        // visible here. A doc with a blank release name is returned without content rather than
        // failing.
        return client.get(Doc.class, name)
            .flatMap(doc -> {
                var snapshotName = doc.getSpec().getReleaseSnapshot();
                if (StringUtils.isBlank(snapshotName)) {
                    return Mono.just(new DocWithContent().setDoc(doc));
                }
                return client.get(Snapshot.class, snapshotName)
                    .map(snapshot -> {
                        var snapshotSpec = snapshot.getSpec();
                        // The constructor order is raw, content, rawType, matching the raw(),
                        // content() and rawType() accessors read in the write path.
                        return new Content(snapshotSpec.getRawPatch(),
                            snapshotSpec.getContentPatch(), snapshotSpec.getRawType());
                    })
                    .map(content -> new DocWithContent()
                        .setDoc(doc)
                        .setContent(content)
                    );
            })
            .switchIfEmpty(
                Mono.error(() -> new NotFoundException("Unable to find doc by name: " + name))
            );
    }

    @Override
    public Mono<DocWithContent> updateHeadContent(String docName, Content content) {
        // The stored doc's head and release names decide, inside draftOrUpdate, whether a new
        // snapshot is created or the head is overwritten.
        return client.get(Doc.class, docName)
            .flatMap(doc -> draftOrUpdate(doc, content));
    }

    @Override
    public Mono<Doc> deleteByName(String name) {
        // fetch is used, so a missing doc yields an empty Mono rather than an error. Mono.when
        // subscribes to the snapshot deletions and the doc deletion together and waits for both.
        // The emitted doc is the one fetched before deletion.
        return client.fetch(Doc.class, name)
            .flatMap(doc -> {
                var deleteSnapshot = docSnapshotLister.listByDocName(name)
                    .flatMap(client::delete).then();
                var deleteDoc = client.delete(doc);
                return Mono.when(deleteSnapshot, deleteDoc).thenReturn(doc);
            });
    }

    /**
     * Updater and timestamp are stamped on every save, but the owner is filled in only when blank,
     * so an existing owner survives edits by others.
     */
    private Mono<Doc> createOrUpdateDoc(Doc doc, String username) {
        var docName = doc.getMetadata().getName();
        doc.getSpec().setUpdatedBy(username);
        doc.getSpec().setUpdatedAt(Instant.now());
        if (StringUtils.isBlank(doc.getSpec().getOwner())) {
            doc.getSpec().setOwner(username);
        }
        if (StringUtils.isBlank(docName)) {
            return client.create(doc);
        }
        // When no stored doc exists it is created, and the created result also flows into the
        // flatMap below. That step copies its version back and issues an update.
        return client.fetch(Doc.class, docName)
            .switchIfEmpty(Mono.defer(() -> client.create(doc)))
            .flatMap(existingDoc -> {
                // The update then carries the version currently stored, not whatever version the
                // caller's object held.
                doc.getMetadata().setVersion(existingDoc.getMetadata().getVersion());
                return client.update(doc);
            });
    }

    /**
     * If head equals release (including both being null), the head is the published content, so a
     * new snapshot is created instead of overwriting it. Example: head "s1", release "s1" gives a
     * new snapshot whose parent is "s1". Head "s2", release "s1" overwrites s2 in place. A head
     * name that no longer resolves also leads to creation.
     */
    Mono<Snapshot> draftOrUpdateContent(Doc doc, Content content, String username) {
        var headSnapshot = doc.getSpec().getHeadSnapshot();
        var releaseSnapshot = doc.getSpec().getReleaseSnapshot();
        if (StringUtils.equals(headSnapshot, releaseSnapshot)) {
            return createContent(doc, content, username);
        }
        return client.fetch(Snapshot.class, headSnapshot)
            .switchIfEmpty(Mono.defer(() -> createContent(doc, content, username)))
            .map(snapshot -> {
                var spec = snapshot.getSpec();
                spec.setRawPatch(content.raw());
                spec.setContentPatch(content.content());
                spec.setRawType(content.rawType());
                spec.setLastModifyTime(Instant.now());
                // Stored snapshots may lack a contributor set, so one is created before adding.
                // Set semantics keep repeated edits by the same user from duplicating the name.
                if (spec.getContributors() == null) {
                    spec.setContributors(new HashSet<>());
                }
                spec.getContributors().add(username);

                var rawType = snapshot.getSpec().getRawType();
                var raw = snapshot.getSpec().getRawPatch();
                // For markdown with a non-blank raw body, the rendered HTML replaces the content
                // patch supplied by the caller. Other raw types keep the supplied content as is.
                if ("markdown".equalsIgnoreCase(rawType) && StringUtils.isNotBlank(raw)) {
                    snapshot.getSpec().setContentPatch(renderMarkdown(raw));
                }
                return snapshot;
            })
            .flatMap(client::update);
    }

    Mono<Snapshot> createContent(Doc doc, Content content, String username) {
        var snapshot = new Snapshot();
        snapshot.setMetadata(new Metadata());
        // Only a name prefix is given, so the final snapshot name becomes known only from the
        // created object. draftOrUpdate reads it from there.
        snapshot.getMetadata().setGenerateName("doc-snapshot-");

        snapshot.setSpec(new Snapshot.SnapShotSpec());
        var spec = snapshot.getSpec();
        spec.setRawPatch(content.raw());
        spec.setContentPatch(content.content());
        spec.setRawType(content.rawType());
        // This reference is what DocSnapshotListerImpl queries on, so deletion can find every
        // snapshot of the doc.
        spec.setSubjectRef(Ref.of(doc));
        spec.setOwner(username);
        spec.setLastModifyTime(Instant.now());
        spec.setContributors(Set.of(username));
        // The previous head becomes the parent, chaining each new snapshot to the one it was
        // branched from.
        spec.setParentSnapshotName(doc.getSpec().getHeadSnapshot());
        return client.create(snapshot);
    }

}
