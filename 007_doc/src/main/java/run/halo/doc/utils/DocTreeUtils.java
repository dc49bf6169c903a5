/*
 * Copies a list of doc tree nodes into a new project version and fills the docs route pattern from
 * path variables. Copying takes two passes: the first gives every node a fresh random UUID name,
 * the second deep-copies each node and rewires its parent through that name mapping, so parent
 * links point at the copies, not the originals.
 */
package run.halo.doc.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.doc.extensions.DocTree;

public final class DocTreeUtils {

    public static final String ROUTE_PATTERN = "/docs/{projectSlug}/{versionSlug}/{docTreePath}";
    private DocTreeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Copy Doc Tree List.
     *
     * @param newVersionName new version name to copy
     * @param originalList   original Doc Tree List to copy
     * @return new copied Doc Tree List
     */
    public static List<DocTree> copyDocTreeList(String newVersionName,
                                                List<DocTree> originalList) {

        HashMap<String, String> nameMapping = new HashMap<>();
        ArrayList<DocTree> copiedList = new ArrayList<>();

        for (DocTree node : originalList) {
            String newName = generateNewName();
            nameMapping.put(node.getMetadata().getName(), newName);
        }

        for (DocTree originalNode : originalList) {
            // A parent name absent from originalList, including a null parent, maps to null, so
            // that copy becomes a top-level node.
            String newParentName = nameMapping.get(originalNode.getSpec().getParent());
            String newName = nameMapping.get(originalNode.getMetadata().getName());
            DocTree newNode = JsonUtils.deepCopy(originalNode);

            newNode.getMetadata().setName(newName);
            newNode.getSpec().setProjectVersionName(newVersionName);
            newNode.getSpec().setParent(newParentName);
            // The copy starts with no status.
            newNode.setStatus(null);

            copiedList.add(newNode);
        }

        return copiedList;
    }

    /**
     * Fills the variables of {@link #ROUTE_PATTERN}; a variable without a value is
     * removed together with the slash before it.
     *
     * @param pathVariables values by variable name
     * @return route path
     */
    public static String buildRoutePathWithGivenVariables(Map<String, String> pathVariables) {
        String pattern = ROUTE_PATTERN;
        // Example: with projectSlug "p", versionSlug "v" and no docTreePath, the loop yields
        // "/docs/p/v".
        int pos = 0;
        while (pos < pattern.length()) {
            int start = pattern.indexOf('{', pos);
            if (start == -1) {
                break;
            } else {
                int end = pattern.indexOf('}', start);
                if (end == -1) {
                    break;
                } else {
                    String name = pattern.substring(start + 1, end);
                    String value = pathVariables.get(name);
                    if (StringUtils.isNotBlank(value)) {
                        pattern = pattern.substring(0, start) + value + pattern.substring(end + 1);
                        // Resuming after the inserted value means braces inside a value are never
                        // read as variables.
                        pos = start + value.length();
                    } else {
                        // Cutting from start - 1 drops the slash before the variable; pos stays
                        // put because the text after it has shifted left.
                        pattern = pattern.substring(0, start - 1) + pattern.substring(end + 1);
                    }
                }
            }
        }
        return pattern;
    }

    private static String generateNewName() {
        return UUID.randomUUID().toString();
    }

}
