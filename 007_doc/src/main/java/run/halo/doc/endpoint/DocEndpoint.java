/*
 * Serves HTTP routes for creating, editing, publishing, unpublishing and reading docs, each
 * registered with springdoc metadata under one tag. Each handler finds the owning project by
 * walking DocTree to ProjectVersion to Project and passes it to the permission service with a read
 * or write level. This check comes before any update or response. Draft and content writes go
 * through DocService. Publish and unpublish change the spec in place and save it with the
 * extension client. Handlers reply with the saved doc, a doc with its content, or a flat view of
 * the head snapshot.
 */
package run.halo.doc.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.RequiredMode;

import java.time.Instant;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.Content;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.service.DocService;
import run.halo.doc.service.ProjectPermissionService;
import run.halo.doc.utils.PrincipalUtils;

/**
 * Registered as a Spring component so that the custom endpoint is picked up, with its routes
 * placed under the group version returned below.
 */
@Component
@RequiredArgsConstructor
public class DocEndpoint implements CustomEndpoint {

    /**
     * Resolves whether the current user may read or write a given project, and is used by every
     * handler through checkPermission.
     */
    private final ProjectPermissionService projectPermissionService;
    private final ReactiveExtensionClient client;
    private final DocService docService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Shared tag that groups all six operations together in the generated API docs, using the
        // same prefix as groupVersion.
        final var tag = "api.uc.doc.halo.run/v1alpha1/Doc";
        return SpringdocRouteBuilder.route()
            .POST("docs", this::draftDoc,
                builder -> builder.operationId("CreateOrUpdateDoc")
                    .description("Create or update a doc")
                    .tag(tag)
                    .requestBody(requestBodyBuilder().implementation(DocRequest.class))
                    .response(responseBuilder().implementation(DocWithContent.class))
            )
            .PUT("docs/{name}/head-content", this::updateDocContent,
                builder -> builder.operationId("UpdateDocContent")
                    .description("Update doc content by doc name.")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .requestBody(requestBodyBuilder().implementation(Content.class))
                    .response(responseBuilder().implementation(DocWithContent.class))
            )
            .PUT("docs/{name}/publish", this::publishDoc,
                builder -> builder.operationId("PublishDoc")
                    .description("Publish a doc")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(Doc.class))
            )
            .PUT("docs/{name}/unpublish", this::unpublishDoc,
                builder -> builder.operationId("unpublishDoc")
                    .description("Unpublish a doc")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(Doc.class))
            )
            .GET("docs/{name}/head-content", this::getHeadContent,
                builder -> builder.operationId("GetHeadContent")
                    .description("Get head content by doc name.")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(ContentResult.class))
            )
            .GET("docs/{name}", this::getDoc,
                builder -> builder.operationId("GetDoc")
                    .description("Get doc by name.")
                    .tag(tag)
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("name").required(true))
                    .response(responseBuilder().implementation(Doc.class))
            )
            .build();
    }

    private Mono<ServerResponse> unpublishDoc(ServerRequest request) {
        final var docName = request.pathVariable("name");
        // The doc is loaded first because its spec names the doc tree, and the permission check
        // needs that tree to find the project.
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkWritePermission(doc.getSpec().getDocTreeName())
                .thenReturn(doc)
            )
            .flatMap(doc -> {
                // Only the publish flag is cleared, so releaseSnapshot and publishedAt stay as
                // they were and a later publish reuses the original publishedAt.
                doc.getSpec().setPublish(false);
                doc.getSpec().setUpdatedAt(Instant.now());
                // updatedBy is filled from the current principal before saving, and the update
                // runs only when a username is emitted.
                return PrincipalUtils.currentUsername()
                    .flatMap(username -> {
                        doc.getSpec().setUpdatedBy(username);
                        return client.update(doc);
                    });
            })
            .flatMap(doc -> ServerResponse.ok().bodyValue(doc));
    }

    private Mono<ServerResponse> getDoc(ServerRequest request) {
        final var name = request.pathVariable("name");
        // Reads need only READ level, which is checked against the project that owns the doc's
        // tree.
        return client.get(Doc.class, name)
            .flatMap(doc -> checkReadPermission(doc.getSpec().getDocTreeName())
                .thenReturn(doc)
            )
            .flatMap(doc -> ServerResponse.ok().bodyValue(doc));
    }

    private Mono<ServerResponse> updateDocContent(ServerRequest request) {
        var docName = request.pathVariable("name");
        // The body is decoded before the doc is loaded, and the path name, not anything in the
        // body, chooses both the doc whose tree is checked and the doc that is updated.
        return request.bodyToMono(Content.class)
            .flatMap(c -> client.get(Doc.class, docName)
                .flatMap(doc -> checkWritePermission(doc.getSpec().getDocTreeName()))
                .thenReturn(c)
            )
            .flatMap(content -> docService.updateHeadContent(docName, content))
            .flatMap(docWithContent -> ServerResponse.ok().bodyValue(docWithContent));
    }

    private Mono<ServerResponse> publishDoc(ServerRequest request) {
        final var docName = request.pathVariable("name");
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkWritePermission(doc.getSpec().getDocTreeName())
                .thenReturn(doc)
            )
            .flatMap(doc -> {
                // publishedAt is set only on the first publish, so republishing an already
                // published doc keeps its original timestamp.
                if (doc.getSpec().getPublishedAt() == null) {
                    doc.getSpec().setPublishedAt(Instant.now());
                }
                // Copies the current head snapshot into the release, which freezes the published
                // content, and later head edits stay unreleased until publish is called again.
                doc.getSpec().setReleaseSnapshot(doc.getSpec().getHeadSnapshot());
                doc.getSpec().setPublish(true);
                doc.getSpec().setUpdatedAt(Instant.now());
                return PrincipalUtils.currentUsername()
                    .flatMap(username -> {
                        doc.getSpec().setUpdatedBy(username);
                        return client.update(doc);
                    });
            })
            .flatMap(doc -> ServerResponse.ok().bodyValue(doc));
    }

    private Mono<ServerResponse> getHeadContent(ServerRequest request) {
        var docName = request.pathVariable("name");
        return client.get(Doc.class, docName)
            .flatMap(doc -> checkReadPermission(doc.getSpec().getDocTreeName())
                .thenReturn(doc)
            )
            .flatMap(doc -> {
                // The doc stores only the head snapshot's name, so a second lookup is needed to
                // fetch the snapshot that holds the content.
                var headSnapshot = doc.getSpec().getHeadSnapshot();
                return client.get(Snapshot.class, headSnapshot)
                    .map(snapshot -> {
                        var spec = snapshot.getSpec();
                        // Maps the snapshot's patch fields into the response shape. contentPatch
                        // becomes content, rawPatch becomes raw, and name is the snapshot's own
                        // metadata name rather than the doc name.
                        return new ContentResult()
                            .setContent(spec.getContentPatch())
                            .setRaw(spec.getRawPatch())
                            .setRawType(spec.getRawType())
                            .setName(snapshot.getMetadata().getName());
                    });
            })
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> draftDoc(ServerRequest request) {
        return request.bodyToMono(DocRequest.class)
            .flatMap(docReq -> {
                final var doc = docReq.getDoc();
                // The permission check uses the tree named inside the submitted doc, because no
                // path variable exists on this route.
                return checkWritePermission(doc.getSpec().getDocTreeName())
                    .thenReturn(docReq);
            })
            .flatMap(docReq -> {
                final var doc = docReq.getDoc();
                final var content = docReq.getContent();
                // DocService decides whether this creates a new doc or updates an existing one,
                // and it returns the doc together with its content.
                return docService.draftOrUpdate(doc, content);
            })
            .flatMap(detail -> ServerResponse.ok().bodyValue(detail));
    }

    private Mono<Void> checkWritePermission(String docTreeName) {
        return checkPermission(docTreeName, Project.PermissionLevel.WRITE);
    }

    private Mono<Void> checkReadPermission(String docTreeName) {
        return checkPermission(docTreeName, Project.PermissionLevel.READ);
    }

    /**
     * Both read and write checks go through here, and they differ only in the permission level
     * passed to the service.
     */
    private Mono<Void> checkPermission(String docTreeName,
        Project.PermissionLevel permissionLevel) {
        return getProjectBy(docTreeName)
            .flatMap(project -> projectPermissionService.checkPermission(project,
                permissionLevel));
    }

    /**
     * Three chained lookups are made: the tree gives the project version name, and that version's
     * spec gives the project name. A failure or empty result at any step leaves no project to
     * check.
     */
    private Mono<Project> getProjectBy(String docTreeName) {
        return client.get(DocTree.class, docTreeName)
            .flatMap(docTree -> client.get(ProjectVersion.class,
                    docTree.getSpec().getProjectVersionName())
                .map(version -> version.getSpec().getProjectName())
                .flatMap(projectName -> client.get(Project.class, projectName))
            );
    }

    @Override
    public GroupVersion groupVersion() {
        // Parsed from the same group and version string that prefixes the tag, which places these
        // routes under that API group.
        return GroupVersion.parseAPIVersion("api.uc.doc.halo.run/v1alpha1");
    }

    @Data
    static class DocRequest {
        @Schema(requiredMode = RequiredMode.REQUIRED)
        private Doc doc;
        @Schema(requiredMode = RequiredMode.REQUIRED)
        private Content content;
    }

    @Data
    @Accessors(chain = true)
    static class ContentResult {

        private String name;
        private String raw;
        private String content;
        private String rawType;
    }
}
