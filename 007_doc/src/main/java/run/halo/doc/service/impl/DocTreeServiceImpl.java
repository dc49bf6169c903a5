/*
 * Builds the detail view for a single doc tree node and resolves public doc URLs to the first page
 * to show. getByName loads the node, then joins its doc content (for DOC nodes), its version and
 * that version's tree concurrently. After that it adds the project and the project's sorted
 * versions, filling one DocTreeDetail through side effects. findFirstPage parses
 * "/docs/{projectSlug}/..." paths, checks read permission when the project requires it, picks a
 * version from the path or the project's preferred version, then takes a language slug and
 * descends to the first DOC node. Tree order and language detection come from NaryTreeWalker and
 * DocTreeNodeUtils.
 */
package run.halo.doc.service.impl;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.reactivestreams.Publisher;
import org.springframework.data.util.Predicates;
import org.springframework.http.server.PathContainer;
import org.springframework.stereotype.Component;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.NotFoundException;
import run.halo.doc.model.DocTreeDetail;
import run.halo.doc.model.DocTreeNode;
import run.halo.doc.model.DocWithContent;
import run.halo.doc.model.Language;
import run.halo.doc.model.ProjectVersionSorter;
import run.halo.doc.service.DocService;
import run.halo.doc.service.DocTreeLister;
import run.halo.doc.service.DocTreeService;
import run.halo.doc.service.ProjectGetter;
import run.halo.doc.service.ProjectPermissionService;
import run.halo.doc.service.ProjectVersionLister;
import run.halo.doc.utils.DocTreeNodeUtils;
import run.halo.doc.utils.NaryTreeWalker;

@Component
@RequiredArgsConstructor
public class DocTreeServiceImpl implements DocTreeService {

    /**
     * The capture-rest variable keeps the leading slash. Example: "/docs/halo/v2/en" gives
     * projectSlug "halo" and otherParts "/v2/en", which parsePathSegments turns into ["v2", "en"].
     */
    private final static PathPattern DOC_PATTERN =
        PathPatternParser.defaultInstance.parse("/docs/{projectSlug}/{*otherParts}");

    private final ReactiveExtensionClient client;

    private final DocService docService;

    private final ProjectVersionLister projectVersionLister;

    private final DocTreeLister docTreeLister;

    private final ProjectGetter projectGetter;

    private final ProjectPermissionService projectPermissionService;

    /**
     * With onlyPublished set, each lookup drops unpublished items, and the node and version
     * lookups turn that into a NotFoundException. The later stages read currentVersion, which only
     * the version join sets. They are safe because that join errors rather than completing empty.
     */
    @Override
    public Mono<DocTreeDetail> getByName(String docTreeName, boolean onlyPublished) {
        return client.get(DocTree.class, docTreeName)
            .filter(onlyPublished ? DocTree::isPublished : Predicates.isTrue())
            .switchIfEmpty(Mono.error(new NotFoundException("No doc resource found.")))
            .flatMap(docTree -> {
                var docTreeDetail = new DocTreeDetail().setDocTree(docTree);
                var versionName = docTree.getSpec().getProjectVersionName();
                var publishers = new ArrayList<Publisher<?>>();
                // Content is fetched only for DOC nodes, so docInfo stays unset for tree nodes. In
                // published mode, a published node whose doc is not published fails the whole
                // call, because getPublishedByName errors.
                if (DocTree.isDoc(docTree)) {
                    // doc content
                    var docInfoMono = getContentForDoc(docTree, onlyPublished)
                        .doOnNext(docTreeDetail::setDocInfo)
                        .thenReturn(docTree);
                    publishers.add(docInfoMono);
                }
                // project version, joining with project version
                var joinVersionMono =
                    client.get(ProjectVersion.class, versionName)
                        .filter(onlyPublished ? ProjectVersion::isPublished : Predicates.isTrue())
                        .switchIfEmpty(Mono.error(new NotFoundException("Project version not found.")))
                        .doOnNext(docTreeDetail::setCurrentVersion);
                // doc tree list, joining with tree list
                var joinTreeListMono =
                    populateTreeAndLanguage(docTreeName, versionName, docTreeDetail, onlyPublished);
                publishers.add(joinVersionMono);
                publishers.add(joinTreeListMono);
                // All joins are subscribed together and awaited. An error from any of them fails
                // the detail, and the detail is emitted only after every join has finished writing
                // into it.
                return Mono.when(publishers).thenReturn(docTreeDetail);
            })
            .flatMap(docTreeDetail -> {
                // project, joining with project info
                var projectName = docTreeDetail.getCurrentVersion().getSpec().getProjectName();
                return client.get(Project.class, projectName)
                    .doOnNext(docTreeDetail::setProject)
                    .thenReturn(docTreeDetail);
            })
            .flatMap(docTreeDetail -> {
                // compute sorted versions of same project
                var projectName = docTreeDetail.getCurrentVersion().getSpec().getProjectName();
                // Sibling versions pass the same published filter as the request, then are ordered
                // by ProjectVersionSorter before being stored.
                return projectVersionLister.listByProjectName(projectName)
                    .filter(onlyPublished ? ProjectVersion::isPublished : Predicates.isTrue())
                    .collectList()
                    .map(versions -> ProjectVersionSorter.of(versions).sortedVersions())
                    .doOnNext(docTreeDetail::setVersions)
                    .thenReturn(docTreeDetail);
            });
    }

    /**
     * Both paths read the doc's release snapshot. The published path additionally errors when the
     * doc itself is not published.
     */
    private Mono<DocWithContent> getContentForDoc(DocTree docTree, boolean onlyPublished) {
        if (onlyPublished) {
            return docService.getPublishedByName(docTree.getSpec().getDocName());
        }
        return docService.getByName(docTree.getSpec().getDocName());
    }

    private Mono<List<DocTreeNode>> populateTreeAndLanguage(
        String docTreeName, String versionName, DocTreeDetail docTreeDetail, boolean onlyPublished
    ) {
        // Lists the node's whole version, not just its subtree. The emitted list matters only for
        // its side effects on docTreeDetail, which gets the current language, the language list
        // and the displayed tree.
        return docTreeLister.listByVersion(versionName)
            .filter(onlyPublished ? DocTree::isPublished : Predicates.isTrue())
            .map(node -> new DocTreeNode()
                .setMetadata(node.getMetadata())
                .setSpec(node.getSpec())
                .setStatus(node.getStatus())
            )
            .collectList()
            .doOnNext(treeList -> {
                Map<String, DocTreeNode> langNodeMap = DocTreeNodeUtils.getNameLanguageNodeMap(treeList);
                NaryTreeWalker<DocTreeNode> naryTreeWalker = NaryTreeWalker.of(treeList);
                // The language is taken from the first token of the current node's path in the
                // tree, looked up in langNodeMap.
                DocTreeNode langNode = computeCurrentLanguage(docTreeName, naryTreeWalker, langNodeMap);

                // Only a node that sits under a language root gets a current language; otherwise
                // currentLanguage is left unset.
                if (langNode != null) {
                    // populate current language model for display
                    var language = new Language()
                        .setLabel(langNode.getSpec().getTitle())
                        .setLanguage(langNode.getSpec().getSlug())
                        .setLink(langNode.getStatus().getPermalink());
                    docTreeDetail.setCurrentLanguage(language);
                }

                // populate language list under this version
                var languages = langNodeMap.values().stream()
                    .map(node -> new Language()
                        .setLabel(node.getSpec().getTitle())
                        .setLanguage(node.getSpec().getSlug())
                        .setLink(node.getStatus().getPermalink())
                    )
                    .toList();
                docTreeDetail.setLanguages(languages);

                List<DocTreeNode> sortedTree = naryTreeWalker.sortBy(DocTreeNodeUtils.treeNodeComparator());

                // With a language, only the children of that language root are shown, so the
                // language node is not itself a row. If that root is not among the sorted roots,
                // an empty list is stored. Without a language, the whole sorted forest is used.
                if (langNode != null) {
                    var subTree = sortedTree.stream()
                        .filter(rootNode -> langNode.getMetadata().getName()
                            .equals(rootNode.getMetadata().getName()))
                        .findFirst()
                        .map(NaryTreeWalker.TreeNode::getChildren)
                        .orElse(List.of());
                    docTreeDetail.setDocTrees(subTree);
                } else {
                    docTreeDetail.setDocTrees(sortedTree);
                }
            });
    }

    /**
     * Example: a path of ["en", "guide", "intro"] with "en" in the map returns the "en" node. An
     * empty path, or a first token that is not a key, returns null.
     */
    DocTreeNode computeCurrentLanguage(String currentNodeName,
                                       NaryTreeWalker<DocTreeNode> naryTreeWalker,
                                       Map<String, DocTreeNode> langNodeMap) {
        List<String> pathTokenList = naryTreeWalker.computeNodePath(currentNodeName);
        if (pathTokenList.isEmpty()) {
            return null;
        }
        var firstToken = pathTokenList.get(0);
        if (!langNodeMap.containsKey(firstToken)) {
            return null;
        }
        return langNodeMap.get(firstToken);
    }

    /**
     * Emits the name of the doc tree node to open, or completes empty when the path does not
     * match, the slug is blank, or any later step finds nothing. Example: "/docs/halo" yields no
     * segments, so the project's preferred version and preferred language are used.
     */
    @Override
    public Mono<String> findFirstPage(String path) {
        var pathContainer = PathContainer.parsePath(path);
        var matchResult = DOC_PATTERN.matchAndExtract(pathContainer);
        if (matchResult == null) {
            return Mono.empty();
        }

        var projectSlug = matchResult.getUriVariables().get("projectSlug");
        if (StringUtils.isBlank(projectSlug)) {
            return Mono.empty();
        }

        var pathSegments = parsePathSegments(matchResult.getUriVariables().get("otherParts"));

        // An unknown slug completes empty. The remaining steps run only after the permission check
        // has passed.
        return projectGetter.getBySlug(projectSlug)
            .flatMap(this::checkReadPermission)
            .flatMap(project -> resolveVersion(project, pathSegments))
            .flatMap(this::handleFallback);
    }

    /**
     * Get first doc tree under version and language.
     *
     * @param versionName version name
     * @param langSlug language slug, nullable
     */
    @Override
    public Mono<DocTree> getFirstDocTree(String versionName, String langSlug) {
        // The found node is copied into a fresh DocTree sharing its metadata, spec and status.
        // Unlike getFirstDocPageNode there is no descent, so the result may be a TREE node. Only
        // published nodes are considered.
        return findFirstNode(versionName, langSlug)
            .map(node -> {
                var newDocTree = new DocTree();
                newDocTree.setMetadata(node.getMetadata());
                newDocTree.setSpec(node.getSpec());
                newDocTree.setStatus(node.getStatus());
                return newDocTree;
            });
    }

    /**
     * Get first doc page node under version and language. 如果已找到第一个节点是 DOC 类型则直接使用，
     * 否则递归查找第一个子节点，直至找到第一个 DOC 类型的节点。若未找到则返回 null。
     */
    private Mono<DocTreeNode> getFirstDocPageNode(String versionName, String langSlug) {
        // mapNotNull drops a null from findFirstDocNode, so a language with no reachable DOC node
        // completes empty.
        return findFirstNode(versionName, langSlug)
            .mapNotNull(this::findFirstDocNode);
    }

    /**
     * Only published nodes count, whatever the caller. Without a slug, the first sorted root is
     * returned, which may be a language root. With a slug, the matching language root's first
     * child is returned, and an unknown slug yields null.
     */
    private Mono<DocTreeNode> findFirstNode(String versionName, String langSlug) {
        return docTreeLister.listByVersion(versionName)
            .filter(DocTree::isPublished)
            .map(node -> new DocTreeNode()
                .setMetadata(node.getMetadata())
                .setSpec(node.getSpec())
                .setStatus(node.getStatus())
            )
            .collectList()
            .mapNotNull(nodeList -> {
                // Returning null makes mapNotNull complete empty. It also keeps sortedTree.get(0)
                // from running on an empty forest.
                if (nodeList.isEmpty()) {
                    return null;
                }
                var langNodeMap = DocTreeNodeUtils.getSlugLanguageNodeMap(nodeList);
                String languageNodeName = null;
                if (StringUtils.isNotBlank(langSlug)) {
                    var languageNode = langNodeMap.get(langSlug);
                    if (languageNode == null) {
                        return null;
                    }
                    languageNodeName = languageNode.getMetadata().getName();
                }
                // The lambda below needs an effectively final copy, because languageNodeName is
                // reassigned above.
                var resolvedLanguageName = languageNodeName;

                var naryTreeWalker = NaryTreeWalker.of(nodeList);
                var sortedTree = naryTreeWalker.sortBy(DocTreeNodeUtils.treeNodeComparator());

                if (resolvedLanguageName == null) {
                    return sortedTree.get(0);
                }

                return sortedTree.stream()
                    .filter(rootNode -> resolvedLanguageName.equals(rootNode.getMetadata().getName()))
                    .findFirst()
                    .map(node -> Iterables.getFirst(node.getChildren(), null))
                    .orElse(null);
            });
    }

    /**
     * Follows only the first child at each level. Example: a TREE whose first child is an empty
     * TREE returns null even if a later sibling holds a DOC. Types other than DOC and TREE also
     * return null.
     */
    private DocTreeNode findFirstDocNode(DocTreeNode node) {
        if (node == null) {
            return null;
        }
        if (DocTree.Type.DOC.equals(node.getSpec().getType())) {
            return node;
        }
        if (DocTree.Type.TREE.equals(node.getSpec().getType()) && node.getChildren() != null) {
            var firstChild = Iterables.getFirst(node.getChildren(), null);
            return findFirstDocNode(firstChild);
        }
        return null;
    }

    /**
     * Projects that do not require authorization pass unchecked. thenReturn emits the project once
     * checkPermission completes, so a denial stops the chain only when it is signalled as an
     * error.
     */
    private Mono<Project> checkReadPermission(Project project) {
        if (project.getSpec().isAuthorizeRequired()) {
            return projectPermissionService.checkPermission(project, Project.PermissionLevel.READ)
                .thenReturn(project);
        }
        return Mono.just(project);
    }

    /**
     * The first segment is tried as a version slug. Example: ["v2", "en"] with v2 published gives
     * version v2 and remaining ["en"]. ["en"] with no such version falls back to the preferred
     * version and keeps ["en"], so it is read as a language. The preferred language always comes
     * from the project.
     */
    private Mono<VersionResolution> resolveVersion(Project project, List<String> pathSegments) {
        var projectName = project.getMetadata().getName();
        if (!pathSegments.isEmpty()) {
            var candidateVersionSlug = pathSegments.get(0);
            // If several versions match the slug, next() takes the first published one.
            return projectVersionLister.getByProjectNameAndVersionSlug(projectName, candidateVersionSlug)
                .filter(ProjectVersion::isPublished)
                .next()
                .map(version -> new VersionResolution(
                    version.getMetadata().getName(),
                    copySubList(pathSegments, 1),
                    project.getSpec().getPreferredLanguage()
                ))
                .switchIfEmpty(resolvePreferredVersion(project)
                    .map(versionName -> new VersionResolution(versionName, copySubList(pathSegments, 0),
                        project.getSpec().getPreferredLanguage())));
        }
        return resolvePreferredVersion(project)
            .map(versionName -> new VersionResolution(versionName, List.of(),
                project.getSpec().getPreferredLanguage()));
    }

    /**
     * A missing preferred version reference, or an unpublished preferred version, completes empty,
     * which empties findFirstPage.
     */
    private Mono<String> resolvePreferredVersion(Project project) {
        var versionRef = project.getSpec().getPreferredVersionRef();
        if (versionRef == null) {
            return Mono.empty();
        }
        return client.get(ProjectVersion.class, versionRef.getName())
            .filter(ProjectVersion::isPublished)
            .map(version -> version.getMetadata().getName());
    }

    /**
     * Splitting on "/" and dropping blank pieces removes the empty tokens from the leading slash
     * and from doubled slashes. Example: "/v2//en" gives ["v2", "en"].
     */
    private List<String> parsePathSegments(String otherParts) {
        if (StringUtils.isBlank(otherParts)) {
            return new ArrayList<>();
        }
        var segments = new ArrayList<String>();
        for (String segment : otherParts.split("/")) {
            if (StringUtils.isNotBlank(segment)) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * An index at or past the end returns an empty list. Otherwise the tail is copied into a new
     * list instead of returning a view of the source.
     */
    private List<String> copySubList(List<String> source, int fromIndex) {
        if (source == null || fromIndex >= source.size()) {
            return List.of();
        }
        return new ArrayList<>(source.subList(fromIndex, source.size()));
    }

    /**
     * No remaining segments means the project's preferred language is used; when it is blank,
     * findFirstNode applies no language filter. One segment is read as a language slug. More than
     * one completes empty, so deeper paths are not resolved here.
     */
    private Mono<String> handleFallback(VersionResolution resolution) {
        var remainingSegments = resolution.remainingSegments();
        if (remainingSegments.isEmpty()) {
            return getFirstDocPageNode(resolution.versionName(), resolution.preferredLanguage())
                .map(node -> node.getMetadata().getName());
        }

        var languageSlug = remainingSegments.get(0);
        if (remainingSegments.size() > 1) {
            return Mono.empty();
        }
        return getFirstDocPageNode(resolution.versionName(), languageSlug)
            .map(node -> node.getMetadata().getName());
    }

    /**
     * Carries the chosen version's metadata name, the path segments left after the version, and
     * the project's preferred language into handleFallback.
     */
    record VersionResolution(
        String versionName,
        List<String> remainingSegments,
        String preferredLanguage
    ) {
    }
}
