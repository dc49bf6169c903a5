package run.halo.app.extension.index.query;

/**
 * Platform stand-in: the newer name of {@link QueryFactory}.
 */
public final class Queries {

    private Queries() {
    }

    public static Query equal(String field, String value) {
        return QueryFactory.equal(field, value);
    }

    public static Query contains(String field, String value) {
        return QueryFactory.contains(field, value);
    }

    public static Query or(Query... queries) {
        return QueryFactory.or(queries);
    }
}
