/*
 * Lists the ProjectVersion extensions of a project, either all of them or only those with a given
 * version slug. Each method builds a field-selector query on spec fields and returns the matches
 * through the reactive client in one shared default order.
 */
package run.halo.doc.service.impl;

import static run.halo.app.extension.index.query.QueryFactory.and;
import static run.halo.app.extension.index.query.QueryFactory.equal;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.service.ProjectVersionLister;

@Component
@RequiredArgsConstructor
public class ProjectVersionListerImpl implements ProjectVersionLister {

    private final ReactiveExtensionClient client;

    @Override
    public Flux<ProjectVersion> listByProjectName(String projectName) {
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(FieldSelector.of(
            equal("spec.projectName", projectName)));
        // Emits nothing when the project has no versions.
        return client.listAll(ProjectVersion.class, listOptions, defaultSort());
    }

    @Override
    public Flux<ProjectVersion> getByProjectNameAndVersionSlug(String projectName,
        String versionSlug) {
        var listOptions = new ListOptions();
        listOptions.setFieldSelector(FieldSelector.of(
            and(
                equal("spec.projectName", projectName),
                equal("spec.slug", versionSlug)
            )
        ));
        // Returns a Flux rather than a single value because several versions could share a slug;
        // the project routes filter this ordered stream for published versions and take the first.
        return client.listAll(ProjectVersion.class, listOptions, defaultSort());
    }

    /**
     * Oldest first by creation time, with the name breaking ties between versions created at the
     * same instant, so the order is stable between calls.
     */
    Sort defaultSort() {
        return Sort.by(Order.asc("metadata.creationTimestamp"),
            Order.asc("metadata.name")
        );
    }
}
