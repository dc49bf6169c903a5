package run.halo.doc.utils;

import io.micrometer.common.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * Nary Tree Walker.
 *
 * @param nodes nary tree list
 * @param <T>   node type which extends {@link NaryTreeWalker.TreeNode}
 */
public record NaryTreeWalker<T extends NaryTreeWalker.TreeNode<T>>(List<T> nodes) {

    /**
     * Rejects null. of() always passes a non-null list.
     */
    public NaryTreeWalker {
        Assert.notNull(nodes, "Nodes must not be null");
    }

    /**
     * New {@link NaryTreeWalker} instance.
     *
     * @param nodes nodes
     * @param <T>   expected node type
     * @return NaryTreeWalker
     */
    public static <T extends TreeNode<T>> NaryTreeWalker<T> of(List<T> nodes) {
        return new NaryTreeWalker<>(listToTree(nodes));
    }

    /**
     * Structure a list of nodes to a tree.
     *
     * @param nodes nodes
     * @param <T>   node type
     * @return nodes in tree structure
     */
    public static <T extends TreeNode<T>> List<T> listToTree(List<T> nodes) {
        // Null or empty input gives an immutable empty list.
        if (CollectionUtils.isEmpty(nodes)) {
            return Collections.emptyList();
        }
        List<T> topNodes = new ArrayList<>();
        // Children are appended to the given node objects themselves, so running this twice on the
        // same nodes adds every child twice. Each lookup scans the whole list, so the cost is
        // quadratic in the node count.
        nodes.forEach(element -> {
            String parent = element.getParent();
            if (StringUtils.isBlank(parent)) {
                topNodes.add(element);
                return;
            }
            // A child goes under the first node in list order whose name equals its parent, and
            // children keep their input order.
            for (T n : nodes) {
                String name = n.getName();
                if (StringUtils.isNotBlank(name) &&
                    name.equals(parent)) {
                    n.addChild(element);
                    return;
                }
            }
            // A node whose parent is missing becomes a top node only if there is none yet
            if (topNodes.isEmpty()) {
                topNodes.add(element);
            }
        });
        return topNodes;
    }

    /**
     * Tree to list (BFS).
     *
     * @param treeNodes tree nodes
     * @param <T>       node type
     * @return nodes in list structure
     */
    public static <T extends TreeNode<T>> List<T> treeToList(List<T> treeNodes) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return List.of();
        }
        ArrayList<T> list = new ArrayList<>();
        bfs(treeNodes, list::add);
        return list;
    }

    /**
     * Visits level by level, starting with the given nodes in their given order.
     */
    static <T extends TreeNode<T>> void bfs(List<T> treeNodes, Consumer<T> nodeConsumer) {
        if (treeNodes == null) {
            return;
        }
        ArrayDeque<T> queue = new ArrayDeque<>(treeNodes);
        while (!queue.isEmpty()) {
            T node = queue.poll();
            nodeConsumer.accept(node);
            queue.addAll(node.getChildren());
        }
    }

    /**
     * Returns a DFS list structure.
     *
     * @param treeNodes tree nodes
     * @param <T>       node type
     * @return dfs list
     */
    public static <T extends TreeNode<T>> List<T> dfs(List<T> treeNodes) {
        List<T> result = new ArrayList<>();
        dfs(treeNodes, result);
        return result;
    }

    /**
     * Pre-order: each node comes before its whole subtree.
     */
    private static <T extends TreeNode<T>> void dfs(List<T> nodes, List<T> result) {
        if (nodes == null) {
            return;
        }
        for (T node : nodes) {
            result.add(node);
            dfs(node.getChildren(), result);
        }
    }

    /**
     * Tree to list bfs.
     *
     * @return list
     */
    public List<T> treeToList() {
        return treeToList(nodes);
    }

    /**
     * Find the children of the node with the given name.
     *
     * @param name name of the node to find
     * @return children of the found node
     */
    public List<T> findChildren(String name) {
        // Stops at the first match in breadth-first order, and an unknown name gives an empty
        // list. Every node visited before the match must have a non-null name.
        List<T> result = new ArrayList<>();
        ArrayDeque<T> queue = new ArrayDeque<>(nodes);
        while (!queue.isEmpty()) {
            T node = queue.poll();
            if (node.getName().equals(name)) {
                result.addAll(node.getChildren());
                return result;
            }
            queue.addAll(node.getChildren());
        }
        return result;
    }

    /**
     * Returns names from a top node down to the first depth-first match, target included, or an
     * empty list when absent.
     */
    public List<String> computeNodePath(String nodeToFind) {
        Assert.notNull(nodeToFind, "Node name to find must not be null");
        List<String> nodePath = new ArrayList<>();
        // The unnamed virtual root joins the top nodes into one tree without changing them. Its
        // null name keeps it out of the path.
        var virtualRoot = new TreeNode<T>();
        for (T node : nodes) {
            virtualRoot.addChild(node);
        }
        findPath(virtualRoot, nodeToFind, nodePath);
        return nodePath;
    }

    /**
     * Get node path.
     *
     * @param nodeToFind node to find
     * @return node path
     */
    public List<T> computeNodePath(T nodeToFind) {
        Assert.notNull(nodeToFind, "Node to find must not be null");
        List<TreeNode<T>> nodePath = new ArrayList<>();
        var virtualRoot = new TreeNode<T>();
        for (T node : nodes) {
            virtualRoot.addChild(node);
        }
        // The path ends with the given object, not the tree node matched by name.
        findPath(virtualRoot, nodeToFind, nodePath);
        return nodePath.stream()
            .map(item -> (T) item)
            .collect(Collectors.toList());
    }

    List<TreeNode<T>> findPath(TreeNode<T> node, TreeNode<T> targetNode,
                               List<TreeNode<T>> currPath) {
        // Nodes match by name only.
        if (targetNode.getName().equals(node.getName())) {
            currPath.add(targetNode);
            return currPath;
        }
        for (T child : node.children) {
            List<TreeNode<T>> path = findPath(child, targetNode, currPath);
            // currPath grows only on a successful branch, so failed branches leave no entries
            // behind.
            if (path != null) {
                if (node.getName() != null) {
                    path.add(0, node);
                }
                return path;
            }
        }
        return null;
    }

    List<String> findPath(TreeNode<T> node, String targetName, List<String> currPath) {
        if (targetName.equals(node.getName())) {
            currPath.add(targetName);
            return currPath;
        }
        for (T child : node.children) {
            List<String> path = findPath(child, targetName, currPath);
            if (path != null) {
                if (node.getName() != null) {
                    path.add(0, node.getName());
                }
                return path;
            }
        }
        return null;
    }

    /**
     * inplace changes.
     *
     * @param comparator comparator to sort
     * @return list
     */
    public List<T> sortBy(Comparator<T> comparator) {
        // Sorts every child list, then the top list, in place. The nodes list must be modifiable,
        // which holds for lists built by of().
        bfs(nodes, node -> node.getChildren().sort(comparator));
        nodes.sort(comparator);
        return nodes;
    }

    @Getter
    @NoArgsConstructor
    public static class TreeNode<T extends TreeNode<T>> {
        /**
         * This list is mutable and exposed through the getter, while addChild is package-private.
         */
        protected final List<T> children = new ArrayList<>();
        private String name;
        private String parent;

        public TreeNode(String name, String parent) {
            this.name = name;
            this.parent = parent;
        }

        /**
         * Add child.
         *
         * @param child child
         */
        void addChild(T child) {
            children.add(child);
        }
    }

}
