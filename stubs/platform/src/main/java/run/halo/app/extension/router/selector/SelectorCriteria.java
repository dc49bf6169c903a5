package run.halo.app.extension.router.selector;

import java.util.Set;

/**
 * Platform stand-in: one condition of a label selector.
 */
public record SelectorCriteria(String key, Operator operator, Set<String> values) {

    /**
     * How a label is compared with the values.
     */
    public enum Operator {
        Equals, NotEquals, Exist, NotExist
    }
}
