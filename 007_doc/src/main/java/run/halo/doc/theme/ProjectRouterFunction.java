/*
 * Serves the entry pages under /docs: a listing of the projects the user may read, and routes that
 * resolve a project, and optionally a version and a language, down to the first doc tree. Each
 * project route looks the project up by slug and applies the read check when the project requires
 * authorization. It then finds a version and asks DocTreeService for that version's first doc tree
 * in the chosen language. The doc tree's name is handed to DocTreeRequestHandler for rendering.
 * When the chain resolves nothing, it ends in NotFoundException.
 */
package run.halo.doc.theme;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.service.DocTreeService;
import run.halo.doc.service.ProjectGetter;
import run.halo.doc.service.ProjectPermissionService;
import run.halo.doc.service.ProjectVersionLister;

/**
 * <p>Router function for project</p>
 */
@Component
@RequiredArgsConstructor
public class ProjectRouterFunction {

    private final ProjectGetter projectGetter;

    private final ProjectVersionLister projectVersionLister;

    private final DocTreeRequestHandler docTreeRequestHandler;

    private final ReactiveExtensionClient client;

    private final TemplateNameResolver templateNameResolver;

    private final PluginContext pluginContext;

    private final ProjectPermissionService projectPermissionService;

    private final DocTreeService docTreeService;

    /**
     * Four GET routes match /docs itself and paths with one, two or three segments after it. For
     * example, /docs/guide/v1/en gives projectSlug guide, versionSlug v1 and lang en.
     */
    @Bean
    public RouterFunction<ServerResponse> projectRouterFunction() {
        return RouterFunctions.route()
            .nest(RequestPredicates.path("/docs"), builder ->
                builder
                    .GET(RequestPredicates.path("").or(RequestPredicates.path("/")),
                        this::listAllProject)
                    .GET("/{projectSlug}", this::projectHandler)
                    .GET("/{projectSlug}/{versionSlug}", this::projectVersionHandler)
                    .GET("/{projectSlug}/{versionSlug}/{lang}", this::projectVersionLangHandler)
            )
            .build();
    }

    /**
     * Newest projects come first, with the name as tie-breaker. Projects requiring authorization
     * are kept only when hasPermission reports READ access, and all others are always listed.
     */
    private Mono<ServerResponse> listAllProject(ServerRequest request) {
        return client.listAll(Project.class, new ListOptions(), Sort.by(
                Order.desc("metadata.creationTimestamp"),
                Order.desc("metadata.name")
            ))
            .filterWhen(project -> {
                if (project.getSpec().isAuthorizeRequired()) {
                    return projectPermissionService.hasPermission(project,
                        Project.PermissionLevel.READ);
                }
                return Mono.just(true);
            })
            .collectList()
            .flatMap(projects -> renderDocs(request, projects));
    }

    /**
     * The model holds the filtered project list plus the same plugin name/version entry and
     * template id convention used by doc pages.
     */
    private Mono<ServerResponse> renderDocs(ServerRequest request, List<Project> projects) {
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), "docs")
            .flatMap(templateName -> ServerResponse.ok()
                .render(templateName, Map.of("projects", projects, "plugin", Map.of(
                        "name", pluginContext.getName(),
                        "version", pluginContext.getVersion()),
                    "_templateId", "plugin:docsme:docs")));
    }

    /**
     * The language comes from the last path segment instead of the project's preferred language.
     */
    private Mono<ServerResponse> projectVersionLangHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        var versionSlug = request.pathVariable("versionSlug");
        var lang = request.pathVariable("lang");
        return projectGetter.getBySlug(projectSlug)
            .flatMap(this::checkReadPermission)
            .flatMap(project -> {
                var projectName = project.getMetadata().getName();
                // Versions sharing the slug arrive oldest first; next() takes the first published
                // one, so unpublished versions are never served by this route.
                return projectVersionLister.getByProjectNameAndVersionSlug(projectName, versionSlug)
                    .filter(ProjectVersion::isPublished)
                    .next();
            })
            .flatMap(version -> {
                var versionName = version.getMetadata().getName();
                return docTreeService.getFirstDocTree(versionName, lang);
            })
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> docTreeRequestHandler.handle(request, docTree.getMetadata().getName())
            );
    }

    /**
     * Same resolution as the language route, but the language is the project's preferred language.
     */
    private Mono<ServerResponse> projectVersionHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        var versionSlug = request.pathVariable("versionSlug");
        return projectGetter.getBySlug(projectSlug)
            .flatMap(this::checkReadPermission)
            .flatMap(project -> {
                // Get the preferred language
                var lang = project.getSpec().getPreferredLanguage();
                var projectName = project.getMetadata().getName();
                // The version lookup is nested inside the project's flatMap so lang stays in scope
                // for getFirstDocTree.
                return projectVersionLister.getByProjectNameAndVersionSlug(projectName, versionSlug)
                    .filter(ProjectVersion::isPublished)
                    .next()
                    .flatMap(projectVersion -> {
                        var versionName = projectVersion.getMetadata().getName();
                        return docTreeService.getFirstDocTree(versionName, lang);
                    });
            })
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> docTreeRequestHandler.handle(request, docTree.getMetadata().getName())
            );
    }

    /**
     * Uses the project's preferred version reference and preferred language rather than any path
     * segment.
     */
    private Mono<ServerResponse> projectHandler(ServerRequest request) {
        var projectSlug = request.pathVariable("projectSlug");
        return projectGetter.getBySlug(projectSlug)
            .flatMap(this::checkReadPermission)
            .flatMap(project -> {
                // Get the preferred language
                var lang = project.getSpec().getPreferredLanguage();
                var versionRef = project.getSpec().getPreferredVersionRef();
                // A project without a preferred version fails with ServerWebInputException. The
                // switchIfEmpty below does not replace it with NotFoundException, because an error
                // is not an empty signal.
                if (versionRef == null) {
                    return Mono.error(() -> new ServerWebInputException("No preferred version found"));
                }
                return docTreeService.getFirstDocTree(versionRef.getName(), lang);
            })
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> docTreeRequestHandler.handle(request, docTree.getMetadata().getName())
            );
    }

    /**
     * Runs before any version or doc tree lookup, so a project the user cannot read stops the
     * chain early; DocTreeRequestHandler applies the same rule again to the doc tree's project.
     */
    Mono<Project> checkReadPermission(Project project) {
        if (project.getSpec().isAuthorizeRequired()) {
            return projectPermissionService.checkPermission(project, Project.PermissionLevel.READ)
                .thenReturn(project);
        }
        return Mono.just(project);
    }
}
