/*
 * Queries doc tree entries through field and label selectors on the extension client, scoped by
 * project version. It returns a whole version, only the language roots of a version, or several
 * versions at once. All three listings share one ordering, so callers such as DocTreeServiceImpl
 * that build trees from the results see siblings in the same order whichever query produced them.
 */
package run.halo.doc.service.impl;

import static org.springframework.data.domain.Sort.Order.asc;
import static run.halo.app.extension.index.query.QueryFactory.and;
import static run.halo.app.extension.index.query.QueryFactory.equal;
import static run.halo.app.extension.index.query.QueryFactory.in;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.extension.router.selector.LabelSelector;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.service.DocTreeLister;

@Component
@RequiredArgsConstructor
public class DocTreeListerImpl implements DocTreeLister {

    private final ReactiveExtensionClient client;

    /**
     * Lower priority comes first, then earlier creation time, then name. Example: two nodes with
     * priority 0 are ordered by creation time, and if both were created at the same instant, by
     * name.
     */
    Sort docTreeSort() {
        return Sort.by(
            asc("spec.priority"),
            asc("metadata.creationTimestamp"),
            asc("metadata.name")
        );
    }

    @Override
    public Flux<DocTree> listByVersion(String versionName) {
        var listOptions = new ListOptions();
        // Exact match on the version's name, so nodes of every type and language under that
        // version are returned.
        listOptions.setFieldSelector(
            FieldSelector.of(
                equal("spec.projectVersionName", versionName)
            )
        );
        return client.listAll(DocTree.class, listOptions, docTreeSort());
    }

    @Override
    public Flux<DocTree> listAllLanguagesUnderVersion(String versionName) {
        var listOptions = new ListOptions();
        // The label value must be the string "true". The field query below narrows the result
        // further to TREE-type nodes of this version, which together identify the version's
        // language roots.
        listOptions.setLabelSelector(
            LabelSelector.builder()
                .eq("doc.halo.run/marked-as-language", "true")
                .build()
        );
        listOptions.setFieldSelector(
            FieldSelector.of(and(
                equal("spec.type", DocTree.Type.TREE.name()),
                equal("spec.projectVersionName", versionName)
            ))
        );
        return client.listAll(DocTree.class, listOptions, docTreeSort());
    }

    @Override
    public Flux<DocTree> listInVersions(List<String> versionNames) {
        var listOptions = new ListOptions();
        // Matches nodes whose version name is any of the given names, so one query covers several
        // versions.
        listOptions.setFieldSelector(
            FieldSelector.of(
                in("spec.projectVersionName", versionNames)
            )
        );
        return client.listAll(DocTree.class, listOptions, docTreeSort());
    }
}
