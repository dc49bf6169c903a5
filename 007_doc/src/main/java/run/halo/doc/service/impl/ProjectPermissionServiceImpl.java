package run.halo.doc.service.impl;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.doc.extensions.Project;
import run.halo.doc.service.ProjectPermissionService;

/**
 * Anyone may read a project that requires no authorization, and any signed-in user one that
 * does; only holders of the super role may write.
 */
@Component
public class ProjectPermissionServiceImpl implements ProjectPermissionService {

    static final String SUPER_ROLE_AUTHORITY = "ROLE_super-role";

    @Override
    public Mono<Void> checkPermission(Project project, Project.PermissionLevel level) {
        return hasPermission(project, level)
            .filter(Boolean::booleanValue)
            .switchIfEmpty(Mono.error(() -> new AccessDeniedException(
                "No " + level + " permission on project " + project.getMetadata().getName())))
            .then();
    }

    @Override
    public Mono<Boolean> hasPermission(Project project, Project.PermissionLevel level) {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(auth -> auth.isAuthenticated()
                && !(auth instanceof AnonymousAuthenticationToken))
            .map(auth -> switch (level) {
                case READ -> true;
                case WRITE -> isSuperUser(auth);
            })
            .defaultIfEmpty(level == Project.PermissionLevel.READ
                && !project.getSpec().isAuthorizeRequired());
    }

    private static boolean isSuperUser(Authentication authentication) {
        return authentication.getAuthorities().stream()
            .anyMatch(authority -> SUPER_ROLE_AUTHORITY.equals(authority.getAuthority()));
    }
}
