/*
 * Looks up one Project by its spec.slug through the reactive extension client, using a
 * field-selector query with no sort.
 */
package run.halo.doc.service.impl;

import static run.halo.app.extension.index.query.QueryFactory.equal;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.doc.extensions.Project;
import run.halo.doc.service.ProjectGetter;

@Component
@RequiredArgsConstructor
public class ProjectGetterImpl implements ProjectGetter {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<Project> getBySlug(String slug) {
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(FieldSelector.of(
            equal("spec.slug", slug))
        );
        // singleOrEmpty yields empty when no project has the slug and signals an error if more
        // than one matches, so slugs must be unique for this lookup to succeed.
        return client.listAll(Project.class, listOptions, Sort.unsorted())
            .singleOrEmpty();
    }
}
