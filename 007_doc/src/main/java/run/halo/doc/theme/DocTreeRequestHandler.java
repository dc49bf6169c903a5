/*
 * Renders a single doc tree node as a theme page. handle loads the tree detail by name and
 * enforces read permission when the project requires authorization. It then builds a flat template
 * model from the detail plus plugin, comment, edit and SEO attributes. The template is 'doc' or
 * 'doc-catalog', chosen by the node's type, and the response is a 404 when nothing was found.
 */
package run.halo.doc.theme;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.app.theme.dialect.CommentWidget;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.model.DocTreeDetail;
import run.halo.doc.service.DocTreeService;
import run.halo.doc.service.ProjectPermissionService;

@RequiredArgsConstructor
@Component
public class DocTreeRequestHandler {

    private final DocTreeService docTreeService;

    private final TemplateNameResolver templateNameResolver;

    private final PluginContext pluginContext;

    private final ProjectPermissionService projectPermissionService;

    /**
     * Handles the request to show a doc tree.
     */
    public Mono<ServerResponse> handle(ServerRequest request, String docTreeName) {
        // The chain ends empty, and so in a 404, when no doc tree detail exists for the name.
        return docTreeService.getByName(docTreeName, true)
            .flatMap(this::checkReadPermission)
            .flatMap(docTreeDetail -> {
                // convert docTree to model
                var model = convertToModel(docTreeDetail);
                // Document nodes and catalog nodes receive the same model; only the template name
                // passed to the resolver differs.
                if (DocTree.isDoc(docTreeDetail.getDocTree())) {
                    return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(),
                            "doc")
                        .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
                } else {
                    return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(),
                            "doc-catalog")
                        .flatMap(templateName -> ServerResponse.ok().render(templateName, model));
                }
            })
            .switchIfEmpty(Mono.defer(() -> ServerResponse.notFound().build()));
    }

    /**
     * Converts the detail to a map through Jackson so its properties become top-level template
     * variables. The result is copied into a HashMap so the extra keys below can be added.
     */
    Map<String, Object> convertToModel(DocTreeDetail docTreeDetail) {
        Map<String, Object> docDetailModel =
            JsonUtils.mapper().convertValue(docTreeDetail, new TypeReference<>() {
            });
        var model = new HashMap<>(docDetailModel);
        // Template pages get the plugin's name and version under the key plugin.
        model.put("plugin", Map.of("name", pluginContext.getName(),
            "version", pluginContext.getVersion()));
        var enableComment = docTreeDetail.getProject().getSpec().isEnableComment();
        // The project's comment setting is stored under the comment widget's attribute key.
        model.put(CommentWidget.ENABLE_COMMENT_ATTRIBUTE, enableComment);
        var project = docTreeDetail.getProject();
        // canEdit comes from a WRITE permission check, not the READ check used to gate the page.
        var hasWritePermission =
            projectPermissionService.hasPermission(project, Project.PermissionLevel.WRITE);
        model.put("canEdit", hasWritePermission);
        model.put("seoMetaDescription", docTreeDetail.getDocTree().getSpec().getDescription());
        // The switch covers both node types, DOC and TREE, each mapping to its own template id.
        var roleName = switch (docTreeDetail.getDocTree().getSpec().getType()) {
            case DOC -> "plugin:docsme:doc";
            case TREE -> "plugin:docsme:doc-catalog";
        };
        model.put("_templateId", roleName);
        return model;
    }

    /**
     * Projects without authorizeRequired skip the check. Otherwise the detail is passed on with
     * thenReturn once checkPermission completes.
     */
    Mono<DocTreeDetail> checkReadPermission(DocTreeDetail docTreeDetail) {
        if (docTreeDetail.getProject().getSpec().isAuthorizeRequired()) {
            return projectPermissionService.checkPermission(docTreeDetail.getProject(),
                    Project.PermissionLevel.READ)
                .thenReturn(docTreeDetail);
        }
        return Mono.just(docTreeDetail);
    }
}
