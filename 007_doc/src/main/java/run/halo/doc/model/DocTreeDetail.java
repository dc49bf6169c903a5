/*
 * Holds one doc tree node with its project, version, language and content, plus the full node list
 * of its tree. It derives page navigation from that list: breadcrumbs from the root, direct
 * children, and previous/next links in depth-first order. Each call builds a fresh tree walker
 * over docTrees, so results follow the list as it is at call time.
 */
package run.halo.doc.model;

import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.lang.Nullable;

import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.utils.NaryTreeWalker;

@Data
@Accessors(chain = true)
public class DocTreeDetail {

    /**
     * Null when the node is not backed by a doc.
     */
    @Nullable
    private DocWithContent docInfo;

    private DocTree docTree;

    private Project project;

    private Language currentLanguage;

    private ProjectVersion currentVersion;

    private List<ProjectVersion> versions;

    private List<DocTreeNode> docTrees;

    private List<Language> languages;

    public boolean isDoc() {
        return DocTree.isDoc(docTree);
    }

    public boolean isTree() {
        return !isDoc();
    }

    /**
     * An empty list is returned when either the node or the tree list is missing.
     */
    public List<DocTreeNode> getCrumbs() {
        if (docTree == null || docTrees == null) {
            return List.of();
        }
        // Only metadata, spec and status are copied, so the walker locates the node from these
        // fields, not from object identity.
        var targetNode = new DocTreeNode()
            .setMetadata(docTree.getMetadata())
            .setSpec(docTree.getSpec())
            .setStatus(docTree.getStatus());
        var naryTreeWalker = new NaryTreeWalker<>(docTrees);
        return naryTreeWalker.computeNodePath(targetNode);
    }

    public List<DocTreeNode> getSonNodes() {
        if (docTree == null || docTrees == null) {
            return List.of();
        }
        var targetNodeName = docTree.getMetadata().getName();
        var naryTreeWalker = new NaryTreeWalker<>(docTrees);
        var sonNodes = naryTreeWalker.findChildren(targetNodeName);
        // Each returned node's children are cleared, so callers get just one level.
        sonNodes.forEach(node -> node.getChildren().clear());
        return sonNodes;
    }

    public LinkNavigation getLinkNavigation() {
        var targetNodeName = docTree.getMetadata().getName();
        var dfsResult = NaryTreeWalker.dfs(docTrees);
        return findLinkNav(dfsResult, targetNodeName);
    }

    /**
     * Returns null if the list or target is null or no node has that name.
     */
    private LinkNavigation findLinkNav(List<DocTreeNode> list, String target) {
        if (list == null || target == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            var item = list.get(i);
            // With depth-first order [a, b, c] and target a, prev is null and next links to b;
            // target c has prev b and next null.
            if (target.equals(item.getName())) {
                Link prevLink = i > 0 ? Optional.of(list.get(i - 1))
                    .map(node -> new Link(node.getSpec().getTitle(),
                        node.getStatus().getPermalink()))
                    .orElse(null) : null;
                Link nextLink = i < list.size() - 1 ? Optional.of(list.get(i + 1))
                    .map(node -> new Link(node.getSpec().getTitle(),
                        node.getStatus().getPermalink()))
                    .orElse(null) : null;
                return new LinkNavigation(prevLink, nextLink);
            }
        }
        return null;
    }

}
