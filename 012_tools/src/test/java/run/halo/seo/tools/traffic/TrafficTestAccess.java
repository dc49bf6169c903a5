package run.halo.seo.tools.traffic;

/**
 * Runs the search-traffic filter's flush now instead of at its 5-minute tick.
 */
public class TrafficTestAccess {

    public static void flush(SearchTrafficFilter filter) {
        filter.flushBuffer();
    }
}
