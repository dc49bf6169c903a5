package run.halo.app.extension.index.query;

import java.util.Set;
import java.util.function.Function;

/**
 * Platform stand-in: a condition on the index values of an extension.
 */
@FunctionalInterface
public interface Query {

    /**
     * Tells whether an extension matches.
     *
     * @param indexValues gives the extension's values for an index name
     */
    boolean matches(Function<String, Set<String>> indexValues);
}
