package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.Project;

/**
 * Finds a project by its slug.
 */
public interface ProjectGetter {

    Mono<Project> getBySlug(String slug);
}
