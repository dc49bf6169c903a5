package run.halo.doc.service;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.Project;

/**
 * Decides whether the current user may read or write a project.
 */
public interface ProjectPermissionService {

    /**
     * Completes when the current user has the permission, else errors with AccessDeniedException.
     */
    Mono<Void> checkPermission(Project project, Project.PermissionLevel level);

    Mono<Boolean> hasPermission(Project project, Project.PermissionLevel level);
}
