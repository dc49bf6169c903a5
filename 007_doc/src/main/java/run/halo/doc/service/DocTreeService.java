package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.DocTree;
import run.halo.doc.model.DocTreeDetail;

/**
 * Reads doc tree nodes for the theme pages and the search documents.
 */
public interface DocTreeService {

    Mono<DocTreeDetail> getByName(String docTreeName, boolean onlyPublished);

    Mono<String> findFirstPage(String path);

    Mono<DocTree> getFirstDocTree(String versionName, String langSlug);
}
