/*
 * Serves the console API for crawl records: a paged list that can be filtered and sorted, the
 * distinct spider vendors, and statistics over a date range. Each route reads its query
 * parameters, turns bad or missing values into defaults, and hands them to CrawlRecordStore, which
 * does all the querying. The list route calls the store twice under the same filters, once for the
 * page and once for the total. buildListResponse then derives the paging flags from those two
 * results.
 */
package run.halo.seo.tools.endpoint;

import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.seo.tools.crawl.CrawlRecordStore;
import run.halo.seo.tools.nitrite.NitriteCrawlRecord;

/**
 * Endpoints for crawl record (spider) records and statistics.
 */
@Component
@AllArgsConstructor
public class CrawlRecordEndpoint implements CustomEndpoint {

    private final CrawlRecordStore crawlRecordStore;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route()
            .GET("/crawl-records", request -> {
                var pageStr = request.queryParam("page").orElse("1");
                var sizeStr = request.queryParam("size").orElse("20");
                var sortStr = request.queryParam("sort").orElse(null);
                var vendor = (String) null;
                var statusCode = (Integer) null;

                // Every fieldSelector value is scanned in order, so a repeated key keeps its last
                // value. Keys other than spiderVendor and statusCode are ignored, and a
                // non-numeric statusCode leaves that filter null.
                var fieldSelectors = request.queryParams().get("fieldSelector");
                if (fieldSelectors != null) {
                    for (var fs : fieldSelectors) {
                        if (fs.startsWith("spiderVendor=")) {
                            vendor = fs.substring("spiderVendor=".length());
                        } else if (fs.startsWith("statusCode=")) {
                            statusCode = parseIntOrNull(fs.substring("statusCode=".length()));
                        }
                    }
                }

                // A non-numeric page or size falls back to 1 or 20. Numeric values, including zero
                // and negatives, pass through unchanged.
                var page = parseInt(pageStr, 1);
                var size = parseInt(sizeStr, 20);
                var sort = sortStr != null ? parseSort(sortStr) : Sort.defaultSort();

                var items = crawlRecordStore.listPaged(page, size, vendor, statusCode,
                    sort.field(), sort.ascending());
                var total = crawlRecordStore.count(vendor, statusCode);
                // Rounds up so a partial last page counts: a total of 45 with size 20 gives 2.25,
                // so 3 pages.
                var totalPages = (int) Math.ceil((double) total / size);

                var response = buildListResponse(page, size, total, totalPages, items);
                return ServerResponse.ok().bodyValue(response);
            })
            .GET("/crawl-records/-/supported-spider-vendor", request -> {
                var vendors = crawlRecordStore.listDistinctVendors();
                return ServerResponse.ok().bodyValue(vendors);
            })
            .GET("/crawl-records/-/stats", request -> {
                // With no parameters the window runs from today minus 6 days through today. Given
                // dates go through LocalDate.parse, so they must be ISO yyyy-MM-dd.
                var from = request.queryParam("from")
                    .map(LocalDate::parse)
                    .orElse(LocalDate.now().minusDays(6));
                var to = request.queryParam("to")
                    .map(LocalDate::parse)
                    .orElse(LocalDate.now());

                // Limit range to 90 days
                if (from.isBefore(to.minusDays(90))) {
                    // An over-long window is clamped by moving from forward to exactly 90 days
                    // before to. A from later than to is left as it is.
                    from = to.minusDays(90);
                }

                var stats = crawlRecordStore.getStats(from, to);
                return ServerResponse.ok().bodyValue(stats);
            })
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.seo.halo.run/v1alpha1");
    }

    /**
     * The flags depend only on page and totalPages. With 45 items and size 20 (3 pages), page 3
     * gives last true and hasNext false. With no items, totalPages is 0, so page 1 is both first
     * and last.
     */
    private CrawlRecordListResponse buildListResponse(int page, int size,
        long total, int totalPages,
        List<NitriteCrawlRecord> items) {
        var response = new CrawlRecordListResponse();
        response.setPage(page);
        response.setSize(size);
        response.setTotal(total);
        response.setTotalPages(totalPages);
        response.setFirst(page == 1);
        response.setLast(page >= totalPages);
        response.setHasNext(page < totalPages);
        response.setHasPrevious(page > 1);
        response.setItems(items);
        return response;
    }

    private static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static Integer parseIntOrNull(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parse a sort string like "responseTimeMs,desc" or "crawledAt,asc" or just
     * "crawledAt".
     */
    private static Sort parseSort(String value) {
        // The value is split at the first comma only. "responseTimeMs,desc" sorts by
        // responseTimeMs descending, and "crawledAt" alone sorts descending. An unknown field, as
        // in "title,asc", becomes crawledAt ascending. Only "asc", in any case, turns ascending
        // on.
        var parts = value.split(",", 2);
        var field = parts.length > 0 ? parts[0] : "crawledAt";
        // Only allow known sort fields
        if (!"responseTimeMs".equals(field) && !"crawledAt".equals(field)) {
            field = "crawledAt";
        }
        var ascending = parts.length > 1 && "asc".equalsIgnoreCase(parts[1]);
        return new Sort(field, ascending);
    }

    /**
     * Sort key and direction passed to the store. The default, used when no sort parameter is
     * given, is crawledAt descending.
     */
    private record Sort(String field, boolean ascending) {
        static Sort defaultSort() {
            return new Sort("crawledAt", false);
        }
    }

    @Data
    public static class CrawlRecordListResponse {
        private int page;
        private int size;
        private long total;
        private int totalPages;
        private boolean first;
        private boolean last;
        private boolean hasNext;
        private boolean hasPrevious;
        private List<NitriteCrawlRecord> items;
    }
}
