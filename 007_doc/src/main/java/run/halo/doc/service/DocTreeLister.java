package run.halo.doc.service;

import java.util.List;

import reactor.core.publisher.Flux;

import run.halo.doc.extensions.DocTree;

/**
 * Lists doc tree nodes by project version.
 */
public interface DocTreeLister {

    Flux<DocTree> listByVersion(String versionName);

    Flux<DocTree> listAllLanguagesUnderVersion(String versionName);

    Flux<DocTree> listInVersions(List<String> versionNames);
}
