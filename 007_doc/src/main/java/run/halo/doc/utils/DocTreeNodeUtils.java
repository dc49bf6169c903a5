package run.halo.doc.utils;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import run.halo.doc.model.DocTreeNode;

public final class DocTreeNodeUtils {

    private DocTreeNodeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Get tree node comparator by priority, name and creation time.
     *
     * @return comparator compare to get tree node
     */
    public static Comparator<DocTreeNode> treeNodeComparator() {
        // A missing priority counts as 0, so nodes without one sort together with nodes of
        // priority 0.
        Function<DocTreeNode, Integer> priorityFunc =
            docTree -> ObjectUtils.defaultIfNull(docTree.getSpec().getPriority(), 0);
        Function<DocTreeNode, String> nameFunc = docTree -> docTree.getMetadata().getName();
        Function<DocTreeNode, Instant> creationTimeFunc =
            docTree -> docTree.getMetadata().getCreationTimestamp();
        // Sorts ascending by priority, then name, then creation time. A null name or timestamp
        // throws NullPointerException once the comparison reaches it.
        return Comparator.comparing(priorityFunc)
            .thenComparing(nameFunc)
            .thenComparing(creationTimeFunc);
    }

    /**
     * Build supported language tree nodes map.
     *
     * @param docTreeList doc tree nodes list
     * @return supported language tree nodes map
     */
    public static Map<String, DocTreeNode> getNameLanguageNodeMap(List<DocTreeNode> docTreeList) {
        return getNameLanguageNodeMap(docTreeList, docTreeNode -> docTreeNode.getMetadata().getName());
    }

    /**
     * Build supported language tree nodes map.
     *
     * @param docTreeList doc tree nodes list
     * @return supported language tree nodes map
     */
    public static Map<String, DocTreeNode> getSlugLanguageNodeMap(List<DocTreeNode> docTreeList) {
        return getNameLanguageNodeMap(docTreeList,
            docTreeNode -> docTreeNode.getSpec().getSlug());
    }

    /**
     * Keeps only top-level nodes (blank parent) that carry the language label. A null list gives
     * an empty immutable map. When two nodes share a key, the later one in the list wins.
     */
    static Map<String, DocTreeNode> getNameLanguageNodeMap(List<DocTreeNode> docTreeList,
        Function<DocTreeNode, String> mapKeyFunc) {
        if (docTreeList == null) {
            return Map.of();
        }
        return docTreeList.stream()
            .filter(item -> StringUtils.isBlank(item.getSpec().getParent()))
            .filter(item -> {
                Map<String, String> labels = item.getMetadata().getLabels();
                if (labels == null) {
                    return false;
                }
                // The label value must be exactly "true", so "TRUE" or a missing label leaves the
                // node out.
                String markedAsLang = labels.get("doc.halo.run/marked-as-language");
                return "true".equals(markedAsLang);
            })
            .collect(Collectors.toMap(mapKeyFunc, item -> item, (existing, replacement) -> replacement));
    }
}
