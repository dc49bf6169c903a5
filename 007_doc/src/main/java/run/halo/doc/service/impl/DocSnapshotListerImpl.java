/*
 * Lists every content snapshot whose subject reference points at a given doc, newest first.
 * DocServiceImpl uses it to delete a doc's snapshots. The match runs as a field query on
 * spec.subjectRef, the same reference that DocServiceImpl.createContent writes with Ref.of(doc).
 */
package run.halo.doc.service.impl;

import static org.springframework.data.domain.Sort.Order.asc;
import static org.springframework.data.domain.Sort.Order.desc;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Ref;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.doc.extensions.Doc;
import run.halo.doc.service.DocSnapshotLister;

@Component
@RequiredArgsConstructor
public class DocSnapshotListerImpl implements DocSnapshotLister {

    private final ReactiveExtensionClient client;

    @Override
    public Flux<Snapshot> listByDocName(String docName) {
        // The reference is rebuilt from the name plus Doc's group, version and kind. It is then
        // converted with Snapshot.toSubjectRefKey so it compares equal to the key stored under
        // spec.subjectRef.
        var subjectRef = Ref.of(docName, GroupVersionKind.fromExtension(Doc.class));
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(FieldSelector.of(
            QueryFactory.equal("spec.subjectRef", Snapshot.toSubjectRefKey(subjectRef))
        ));
        return client.listAll(Snapshot.class, listOptions, defaultSort());
    }

    /**
     * Newest creation time comes first. Ascending name breaks ties between snapshots created at
     * the same instant, so the order is stable.
     */
    Sort defaultSort() {
        return Sort.by(desc("metadata.creationTimestamp"), asc("metadata.name"));
    }
}
