package run.halo.seo.tools.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Crawls in a date range: per day and vendor, and per vendor.
 */
@Data
@AllArgsConstructor
public class CrawlStats {

    private List<DailyCount> dailyCounts;

    private List<VendorTotal> vendorTotals;

    @Data
    @AllArgsConstructor
    public static class DailyCount {
        private String date;
        private String vendor;
        private int count;
    }

    @Data
    @AllArgsConstructor
    public static class VendorTotal {
        private String vendor;
        private int count;
    }
}
