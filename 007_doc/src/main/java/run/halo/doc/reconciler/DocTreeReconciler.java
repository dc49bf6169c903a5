/*
 * Reconciles DocTree nodes, which belong to a project version and link to a parent by name. For a
 * deleted node, it removes the finalizer, deletes the linked doc or the node's descendants, drops
 * the route and publishes a delete event. For a live node, it adds the finalizer, clears a
 * self-parent and builds the node's slug path and permalink from every node in the same version.
 * It also copies the published state from the linked doc, saves, and publishes an update event.
 * Descendants get their tree-node-path annotation rewritten, with retries on optimistic-lock
 * conflicts, and the route map follows each stored permalink.
 */
package run.halo.doc.reconciler;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static run.halo.app.extension.ExtensionUtil.addFinalizers;
import static run.halo.app.extension.ExtensionUtil.isDeleted;
import static run.halo.app.extension.ExtensionUtil.removeFinalizers;
import static run.halo.app.extension.MetadataUtil.nullSafeAnnotations;
import static run.halo.app.extension.MetadataUtil.nullSafeLabels;
import static run.halo.doc.extensions.Doc.isPublished;
import static run.halo.doc.extensions.DocTree.isDoc;
import static run.halo.doc.utils.DocTreeUtils.buildRoutePathWithGivenVariables;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.retry.RetryException;
import org.springframework.core.retry.RetryPolicy;
import org.springframework.core.retry.RetryTemplate;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;
import org.springframework.util.backoff.FixedBackOff;

import reactor.core.Exceptions;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.controller.Reconciler.Request;
import run.halo.app.infra.Condition;
import run.halo.app.infra.ConditionStatus;
import run.halo.doc.event.DocTreeNodeChangedEvent;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.DocTree.ConditionType;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.model.DocTreeIdentity;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.theme.DocTreeRouteMap;
import run.halo.doc.utils.NaryTreeWalker;

@Component
@RequiredArgsConstructor
@Slf4j
public class DocTreeReconciler implements Reconciler<Request> {

    /**
     * The finalizer keeps a deleted node readable until reconcile has cleaned up its doc, its
     * children and its route.
     */
    static final String FINALIZER = "doc.halo.run/protection";

    private final ExtensionClient client;
    private final DocTreeLister docTreeLister;
    private final DocTreeRouteMap docTreeRouteMap;
    private final DocService docService;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Only optimistic-locking failures are retried, with a fixed 100 ms pause and at most 5
     * retries. Any other exception ends the attempt at once.
     */
    private final RetryTemplate retryTemplate = new RetryTemplate(RetryPolicy.builder()
        .backOff(new FixedBackOff(100, 5))
        .predicate(OptimisticLockingFailureException.class::isInstance)
        .build());

    /**
     * A language node must have a blank parent, must not be a doc node, and must carry the
     * marked-as-language label. The result is keyed by node name, so a path's first token can be
     * looked up directly.
     */
    private static Map<String, DocTree> getLanguageNodeMap(List<DocTree> docTreeList) {
        // top level node is language
        return docTreeList.stream()
            .filter(item -> isBlank(item.getSpec().getParent()))
            .filter(item -> !isDoc(item))
            .filter(item -> {
                // Only the exact string "true" counts: "TRUE", "yes" or a missing label all
                // exclude the node.
                var markedAsLang = Optional.ofNullable(nullSafeLabels(item).get("doc.halo.run/marked-as-language"));
                return "true".equals(markedAsLang.orElse(null));
            })
            .collect(Collectors.toMap(item -> item.getMetadata().getName(), item -> item));
    }

    /**
     * This builds the value stored in the route map under the node's permalink. It keeps the name,
     * type, version, doc name and language flag, so a route lookup needs no further fetch.
     */
    private static DocTreeIdentity createDocTreeIdentity(DocTree docTree) {
        var docTreeName = docTree.getMetadata().getName();
        return DocTreeIdentity.builder()
            .name(docTreeName)
            .type(docTree.getSpec().getType().name())
            .versionName(docTree.getSpec().getProjectVersionName())
            .docName(docTree.getSpec().getDocName())
            .markedAsLanguage("true".equals(nullSafeLabels(docTree).get("doc.halo.run/marked-as-language")))
            .build();
    }

    @Override
    public Result reconcile(Request request) {
        client.fetch(DocTree.class, request.name()).ifPresent(docTree -> {
            // Cleanup runs only when removeFinalizers reports a change. A deleted node that has
            // already lost the finalizer is left alone, so the related deletions and the delete
            // event happen once.
            if (isDeleted(docTree)) {
                if (removeFinalizers(docTree.getMetadata(), Set.of(FINALIZER))) {
                    deleteRelatedExtensions(docTree);
                    // The old permalink is removed from the route map so that it stops resolving
                    // to a node that is going away.
                    Optional.ofNullable(docTree.getStatus().getPermalink()).ifPresent(docTreeRouteMap::remove);
                    client.update(docTree);
                    eventPublisher.publishEvent(DocTreeNodeChangedEvent.ofDelete(this, docTree));
                }
                return;
            }
            addFinalizers(docTree.getMetadata(), Set.of(FINALIZER));
            // a node cannot be its own parent
            if (docTree.getMetadata().getName().equals(docTree.getSpec().getParent())) {
                docTree.getSpec().setParent(null);
            }
            // Both steps change only the in-memory node, so a single update below saves the
            // permalink, the path annotation and the published flag together.
            generatePermalinkAndPath(docTree);
            syncPublishStatus(docTree);
            // always update for initialized and modified.
            docTree.getStatus().setObservedVersion(docTree.getMetadata().getVersion() + 1);
            client.update(docTree);
            // The update event is published after the save, on every non-deleted reconcile, even
            // if nothing changed.
            eventPublisher.publishEvent(DocTreeNodeChangedEvent.ofUpdate(this, docTree));
        });
        return Result.doNotRetry();
    }

    void syncPublishStatus(DocTree docTree) {
        // Only doc nodes have a linked Doc. A missing doc leaves the published flag as it was.
        if (!isDoc(docTree)) {
            return;
        }
        // sync published status
        client.fetch(Doc.class, docTree.getSpec().getDocName())
            .ifPresent(doc -> docTree.getStatus().setPublished(isPublished(doc)));
    }

    /**
     * The preferred version, preferred language and project slug come from annotations that
     * ProjectReconciler.refreshProjectVersion writes on the version, and they are null until it
     * has run. A missing version throws, which aborts the whole reconcile before anything is
     * saved.
     */
    ProjectInfo getProjectVersionInfo(DocTree docTree) {
        var projectVersion = client.fetch(ProjectVersion.class, docTree.getSpec().getProjectVersionName())
            .orElseThrow(() -> new IllegalArgumentException("Project version not found"));
        var annotations = nullSafeAnnotations(projectVersion);
        var preferredVersionName = annotations.get("doc.halo.run/preferred-version");
        var preferredLang = annotations.get("doc.halo.run/preferred-language");
        var projectSlug = annotations.get("doc.halo.run/project-slug");
        var versionSlug = projectVersion.getSpec().getSlug();
        return ProjectInfo.builder()
            .preferredVersionName(preferredVersionName)
            .preferredLang(preferredLang)
            .projectSlug(projectSlug)
            .versionSlug(versionSlug)
            .build();
    }

    /**
     * A doc node deletes only its Doc, blocking until the deletion completes. Any other node
     * deletes every descendant found among the nodes of its version. An empty version list deletes
     * nothing.
     */
    void deleteRelatedExtensions(DocTree docTree) {
        var targetTreeName = docTree.getMetadata().getName();
        if (isDoc(docTree)) {
            var docName = docTree.getSpec().getDocName();
            docService.deleteByName(docName).block();
            return;
        }
        var versionName = docTree.getSpec().getProjectVersionName();
        var docTrees = docTreeLister.listByVersion(versionName)
            .collectList()
            .blockOptional()
            .orElse(List.of());
        var children = getChildrenByName(targetTreeName, docTrees);
        for (DocTree node : children) {
            client.delete(node);
        }
    }

    /**
     * Flattens the subtree that NaryTreeWalker finds under docTreeName and maps each walker node
     * back to its DocTree by name.
     */
    List<DocTree> getChildrenByName(String docTreeName, List<DocTree> trees) {
        // name -> docTree
        var nameDocTreeMap = trees.stream()
            .collect(Collectors.toMap(docTree -> docTree.getMetadata().getName(), docTree -> docTree));
        var nodeList = trees.stream()
            .map(docTree -> new DocTreeNode(docTree.getMetadata().getName(), docTree.getSpec().getParent()))
            .toList();
        var naryTree = NaryTreeWalker.of(nodeList);
        var subTree = naryTree.findChildren(docTreeName);
        return NaryTreeWalker.treeToList(subTree).stream()
            .map(node -> nameDocTreeMap.get(node.getName()))
            .toList();
    }

    /**
     * Any other node holding the permalink is a conflict. On conflict the stored permalink is
     * left unchanged and an INVALID condition is recorded.
     */
    boolean permalinkDoesNotConflict(List<DocTree> docTreeList, DocTree currentDocTree, String targetPermalink) {
        // the list may include the current node itself, which is left out
        var existingPermalinkCount = docTreeList.stream()
            .filter(docTree -> !docTree.getMetadata().getName()
                .equals(currentDocTree.getMetadata().getName()))
            .map(docTree -> docTree.getStatus().getPermalink())
            .filter(StringUtils::isNotBlank)
            .filter(targetPermalink::equals)
            .count();
        // Any single match is enough. If another node already holds "/docs/halo/guide", a node
        // asking for the same value gets false.
        if (existingPermalinkCount > 0) {
            log.debug("The permalink [{}] conflicts with other doc tree for [{}]", targetPermalink,
                currentDocTree.getMetadata().getName());
            // The condition has status FALSE and reason Duplicate, and is stamped with the current
            // time.
            var condition = Condition.builder()
                .type(ConditionType.INVALID.name())
                .reason("Duplicate")
                .message("The slug is already exist, please change another one.")
                .status(ConditionStatus.FALSE)
                .lastTransitionTime(Instant.now())
                .build();
            currentDocTree.getStatus().getConditions().addAndEvictFIFO(condition);
            return false;
        }
        return true;
    }

    /**
     * Example: for language node en (slug "en") → guide (slug "guide") → install (slug "install"),
     * the path tokens for install are [en, guide, install]. If the project's preferred language
     * slug is "en", the first token is dropped, giving "guide/install"; otherwise the path is
     * "en/guide/install". The tokens are then joined as slugs and combined with the project slug,
     * plus the version slug for non-preferred versions, into the permalink.
     */
    void generatePermalinkAndPath(DocTree docTree) {
        var projectVersionName = docTree.getSpec().getProjectVersionName();
        var docTreeName = docTree.getMetadata().getName();
        var projectInfo = getProjectVersionInfo(docTree);
        var docTreeList = docTreeLister.listByVersion(projectVersionName)
            .collectList()
            .blockOptional()
            .orElse(List.of());
        // Both maps are built from the same version list, so every name in a computed path can be
        // resolved to a slug.
        var languageNodeMap = getLanguageNodeMap(docTreeList);
        var nameSlugMap = docTreeList.stream()
            .collect(
                Collectors.toMap(docTreeItem -> docTreeItem.getMetadata().getName(),
                    docTreeItem -> docTreeItem.getSpec().getSlug()));

        var nodeList = docTreeList.stream()
            .map(item -> new DocTreeNode(item.getMetadata().getName(), item.getSpec().getParent()))
            .toList();
        var naryTree = NaryTreeWalker.of(nodeList);
        // This list is changed in place below with remove(0), so it must be mutable. An empty list
        // (the node was not found) skips the language check.
        var pathTokenList = naryTree.computeNodePath(docTreeName);
        if (!pathTokenList.isEmpty()) {
            // The first token is dropped only when it is a language node whose slug equals the
            // preferred language, which keeps the default language out of the URL.
            Optional.ofNullable(languageNodeMap.get(pathTokenList.get(0)))
                .filter(langNode -> StringUtils.equals(langNode.getSpec().getSlug(), projectInfo.preferredLang()))
                .ifPresent(langNode -> pathTokenList.remove(0));
        }
        var nodePath = pathTokenList.stream()
            .map(nameSlugMap::get)
            .collect(Collectors.joining("/"));
        var uriVariables = new HashMap<String, String>();
        uriVariables.put("projectSlug", projectInfo.projectSlug());
        // Only non-preferred versions get a versionSlug variable. The preferred version's
        // permalink therefore has no version segment.
        if (!projectVersionName.equals(projectInfo.preferredVersionName())) {
            uriVariables.put("versionSlug", projectInfo.versionSlug());
        }
        uriVariables.put("docTreePath", nodePath);
        var permalink = buildRoutePathWithGivenVariables(uriVariables);
        // On a conflict the old permalink, and its route, stay in place. Otherwise the old route
        // is removed before the new one is added, so a renamed node never answers on both paths.
        if (permalinkDoesNotConflict(docTreeList, docTree, permalink)) {
            Optional.ofNullable(docTree.getStatus().getPermalink()).ifPresent(docTreeRouteMap::remove);
            docTree.getStatus().setPermalink(permalink);
            docTreeRouteMap.put(permalink, createDocTreeIdentity(docTree));
        }
        // The path annotation is set whether or not the permalink conflicted, and is saved by
        // reconcile's update.
        nullSafeAnnotations(docTree).put("doc.halo.run/tree-node-path", nodePath);
        // Descendants are separate stored resources, so each is updated on its own with its path
        // recomputed from the full tree. Their permalinks are not changed here.
        var subTree = naryTree.findChildren(docTreeName);
        // update sub node path
        NaryTreeWalker.treeToList(subTree)
            .forEach(subNode -> {
                var subNodePath = naryTree.computeNodePath(subNode.getName()).stream()
                    .map(nameSlugMap::get)
                    .collect(Collectors.joining("/"));
                try {
                    updateSubNodePath(subNode.getName(), subNodePath);
                } catch (RetryException e) {
                    // RetryException is checked and cannot leave the forEach lambda, so it is
                    // rethrown unchecked. The rest of the subtree is then left unprocessed.
                    throw Exceptions.propagate(e);
                }
            });
    }

    /**
     * Each attempt fetches the node again, so a retry after a version conflict writes onto the
     * latest stored copy. A node deleted in the meantime is skipped.
     */
    void updateSubNodePath(String name, String nodePath) throws RetryException {
        retryTemplate.execute(() -> {
            client.fetch(DocTree.class, name)
                .ifPresent(docTree -> {
                    nullSafeAnnotations(docTree).put("doc.halo.run/tree-node-path", nodePath);
                    client.update(docTree);
                });
            return null;
        });
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new DocTree())
            .build();
    }

    /**
     * Holds values read from the project version's annotations and spec; any of them may be null
     * when the annotation is absent.
     */
    @Builder
    record ProjectInfo(
        String preferredVersionName,
        String preferredLang,
        String projectSlug,
        String versionSlug
    ) {
    }

    /**
     * Carries only a name and a parent name, which is all NaryTreeWalker needs to link nodes into
     * a tree.
     */
    static class DocTreeNode extends NaryTreeWalker.TreeNode<DocTreeNode> {

        public DocTreeNode(String name, String parent) {
            super(name, parent);
        }
    }


}
