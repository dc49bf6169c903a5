package run.halo.app.extension.router.selector;

import java.util.List;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;

/**
 * Platform stand-in: turns the labelSelector and fieldSelector terms of a request into list
 * options.
 */
public final class SelectorUtil {

    private SelectorUtil() {
    }

    /**
     * Label terms as {@link LabelSelector#parse} reads them; field terms "index=value", all of
     * which must hold. Either list may be null.
     */
    public static ListOptions labelAndFieldSelectorToListOptions(List<String> labelSelector,
        List<String> fieldSelector) {
        var options = new ListOptions();
        if (labelSelector != null) {
            options.setLabelSelector(LabelSelector.parse(labelSelector));
        }
        if (fieldSelector != null && !fieldSelector.isEmpty()) {
            options.setFieldSelector(FieldSelector.of(QueryFactory.and(fieldSelector.stream()
                .map(term -> term.split("=", 2))
                .map(term -> QueryFactory.equal(term[0], term.length > 1 ? term[1] : ""))
                .toArray(Query[]::new))));
        }
        return options;
    }
}
