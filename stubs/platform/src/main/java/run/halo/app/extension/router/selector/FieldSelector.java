package run.halo.app.extension.router.selector;

import run.halo.app.extension.index.query.Query;

/**
 * Platform stand-in: a query over index values.
 */
public record FieldSelector(Query query) {

    public static FieldSelector of(Query query) {
        return new FieldSelector(query);
    }
}
