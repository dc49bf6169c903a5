package run.halo.app.extension.router.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Platform stand-in: a list of label conditions, all of which must hold.
 */
public record LabelSelector(List<SelectorCriteria> matchers) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Parses "key=value", "key!=value", "key" and "!key" terms.
     */
    public static LabelSelector parse(List<String> terms) {
        List<SelectorCriteria> matchers = new ArrayList<>();
        for (String term : terms) {
            int ne = term.indexOf("!=");
            int eq = term.indexOf('=');
            if (ne > 0) {
                matchers.add(new SelectorCriteria(term.substring(0, ne),
                    SelectorCriteria.Operator.NotEquals, Set.of(term.substring(ne + 2))));
            } else if (eq > 0) {
                matchers.add(new SelectorCriteria(term.substring(0, eq),
                    SelectorCriteria.Operator.Equals, Set.of(term.substring(eq + 1))));
            } else if (term.startsWith("!")) {
                matchers.add(new SelectorCriteria(term.substring(1),
                    SelectorCriteria.Operator.NotExist, Set.of()));
            } else {
                matchers.add(new SelectorCriteria(term, SelectorCriteria.Operator.Exist,
                    Set.of()));
            }
        }
        return new LabelSelector(matchers);
    }

    /**
     * Collects label conditions.
     */
    public static class Builder {
        private final List<SelectorCriteria> matchers = new ArrayList<>();

        public Builder eq(String key, String value) {
            matchers.add(new SelectorCriteria(key, SelectorCriteria.Operator.Equals,
                Set.of(value)));
            return this;
        }

        public LabelSelector build() {
            return new LabelSelector(List.copyOf(matchers));
        }
    }
}
