package run.halo.app.extension.index.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * Platform stand-in: builds queries over index values.
 */
public final class QueryFactory {

    private QueryFactory() {
    }

    public static Query equal(String field, String value) {
        return values -> values.apply(field).contains(value);
    }

    public static Query in(String field, Collection<String> candidates) {
        Set<String> wanted = Set.copyOf(candidates);
        return values -> values.apply(field).stream().anyMatch(wanted::contains);
    }

    public static Query isNull(String field) {
        return values -> values.apply(field).isEmpty();
    }

    public static Query contains(String field, String value) {
        String needle = value.toLowerCase();
        return values -> values.apply(field).stream()
            .anyMatch(v -> v.toLowerCase().contains(needle));
    }

    public static Query not(Query query) {
        return values -> !query.matches(values);
    }

    public static Query and(Query... queries) {
        return values -> Arrays.stream(queries).allMatch(q -> q.matches(values));
    }

    public static Query or(Query... queries) {
        return values -> Arrays.stream(queries).anyMatch(q -> q.matches(values));
    }
}
