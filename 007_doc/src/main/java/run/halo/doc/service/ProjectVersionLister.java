package run.halo.doc.service;

import reactor.core.publisher.Flux;

import run.halo.doc.extensions.ProjectVersion;

/**
 * Lists the versions of a project.
 */
public interface ProjectVersionLister {

    Flux<ProjectVersion> listByProjectName(String projectName);

    Flux<ProjectVersion> getByProjectNameAndVersionSlug(String projectName, String versionSlug);
}
