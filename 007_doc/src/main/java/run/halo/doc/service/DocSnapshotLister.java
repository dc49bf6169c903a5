package run.halo.doc.service;

import reactor.core.publisher.Flux;

import run.halo.app.core.extension.content.Snapshot;

/**
 * Lists the snapshots of a doc.
 */
public interface DocSnapshotLister {

    Flux<Snapshot> listByDocName(String docName);
}
