/*
 * Orders a project's versions for display. Versions are linked into a tree through each one's
 * parent version. Root versions are ordered newest first by creation time, and each root's subtree
 * is flattened right after it. Names are then mapped back to the original ProjectVersion objects.
 */
package run.halo.doc.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.util.Assert;

import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.utils.NaryTreeWalker;

public class ProjectVersionSorter {

    private final Map<String, ProjectVersion> nameVersionMap;

    private final List<VersionNode> treeNodes;

    public ProjectVersionSorter(List<ProjectVersion> versions) {
        Assert.notNull(versions, "Versions must not be null");
        var nodeList = versions.stream()
            .map(version -> new VersionNode(
                version.getMetadata().getName(),
                version.getSpec().getParentVersion(),
                version.getMetadata().getCreationTimestamp())
            )
            .toList();
        this.treeNodes = NaryTreeWalker.listToTree(nodeList);
        // reverse order
        treeNodes.sort(Comparator.comparing(VersionNode::getCreationTime).reversed());
        // Collectors.toMap throws IllegalStateException if two versions share a name.
        nameVersionMap = versions.stream()
            .collect(Collectors.toMap(version -> version.getMetadata().getName(),
                Function.identity()));
    }

    public static ProjectVersionSorter of(List<ProjectVersion> versions) {
        return new ProjectVersionSorter(versions);
    }

    static List<VersionNode> dfs(List<VersionNode> treeNodes) {
        var result = new ArrayList<VersionNode>();
        for (VersionNode versionNode : treeNodes) {
            var nodeVersions = new ArrayList<VersionNode>();
            dfs(versionNode, nodeVersions);
            result.addAll(nodeVersions);
        }
        return result;
    }

    /**
     * Prepending each visited node puts the subtree in reverse visiting order: root A with leaf
     * children B then C yields [C, B, A].
     */
    static void dfs(VersionNode root, List<VersionNode> result) {
        if (root == null) {
            return;
        }
        result.add(0, root);
        for (VersionNode child : root.getChildren()) {
            dfs(child, result);
        }
    }

    public List<ProjectVersion> sortedVersions() {
        return dfs(treeNodes).stream()
            .map(VersionNode::getName)
            .map(nameVersionMap::get)
            .toList();
    }

    static class VersionNode extends NaryTreeWalker.TreeNode<VersionNode> {

        @Getter
        private final Instant creationTime;

        public VersionNode(String name, String parent, Instant creationTime) {
            super(name, parent);
            // A missing creation time is treated as now, so such a version sorts among the newest
            // roots.
            this.creationTime = ObjectUtils.defaultIfNull(creationTime, Instant.now());
        }

    }
}
