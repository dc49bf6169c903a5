/*
 * Provides jsoup helpers that build a tag from an attribute map, select elements, and cut content
 * at a separator. removeEle keeps the parent's markup only up to the first closing separator tag.
 * It then removes everything that follows the parent at every level up to the root. The constants
 * name the separator tag, its block start and end markers, and a selector for hidden-content
 * blocks.
 */
package run.halo.post.resrict.read.starter.utils;

import java.util.Iterator;
import java.util.Map;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.util.StringUtils;

public class HtmlUtils {

    private static final String end_tag = "</separator>";

    public static final String html_tag = "separator";

    public static final String card_select_query = "div[class*=\"content-hidden-block\"]";

    public static final String block_start_tag = "separator-start";

    public static final String block_end_tag = "separator-end";

    public static String createHtmlByTag(String tag, Map<String, String> attrMap) {
        Element element = createEleByTag(tag, attrMap);
        return element.outerHtml();
    }

    private static Element createEleByTag(String tag, Map<String, String> attrMap) {
        Element element = new Element(tag);
        for (Iterator iterator = attrMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String val = attrMap.get(key);
            // A null or blank value becomes a boolean attribute, so an empty value for "hidden"
            // renders as <separator hidden></separator>.
            if (StringUtils.hasText(val)) {
                element.attr(key, val);
            } else {
                element.attr(key, true);
            }
        }

        return element;
    }

    public static Elements findEleByHtmlTag(Element ele, String selectQuery) {
        return ele.select(selectQuery);
    }

    public static void removeEle(Element ele) {
        Element parent = ele.parent();
        // Cutting the inner HTML just before the first "</separator>" text drops that closing tag
        // and all markup after it; this relies on the end tag appearing in the serialized parent
        // HTML.
        String html = parent.html();
        int firstIdx = html.indexOf(end_tag);
        parent.html(html.substring(0, firstIdx));
        // Removing the following siblings at every level ensures nothing after the cut point
        // survives anywhere in the document.
        hideEle(parent);
    }

    // Removes every following sibling of the element and of each of its ancestors
    private static void hideEle(Element ele) {
        Element parent = ele.parent();
        if (parent != null) {
            // The sibling index and child count are re-read on each pass because every removal
            // shrinks the parent; the loop stops once the element is the last child, and the
            // recursion stops at the root, whose parent is null.
            while (ele.elementSiblingIndex() < parent.childrenSize() - 1) {
                parent.child(ele.elementSiblingIndex() + 1).remove();
            }
            hideEle(parent);
        }
    }

    @Deprecated
    public static Element findEleByText(Element ele, String restrictText) {
        // first() returns null when no element's own text contains the given text.
        Elements elements = ele.getElementsContainingOwnText(restrictText);
        if (elements != null) {
            return elements.first();
        }
        return ele;
    }

}
