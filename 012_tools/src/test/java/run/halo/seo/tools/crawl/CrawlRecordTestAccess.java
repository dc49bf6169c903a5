package run.halo.seo.tools.crawl;

/**
 * Runs the crawl filter's flush now instead of at its 30-second tick.
 */
public class CrawlRecordTestAccess {

    public static void flush(CrawlRecordFilter filter) {
        filter.flushBuffer();
    }
}
