package run.halo.seo.tools.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Search-engine visits in a date range: per day and engine, per engine, and per landing page.
 */
@Data
@AllArgsConstructor
public class SearchTrafficStats {

    private List<DailyCount> dailyCounts;

    private List<EngineTotal> engineTotals;

    private List<LandingPageStat> landingPages;

    @Data
    @AllArgsConstructor
    public static class DailyCount {
        private String date;
        private String engine;
        private long count;
    }

    @Data
    @AllArgsConstructor
    public static class EngineTotal {
        private String engine;
        private long count;
    }

    @Data
    @AllArgsConstructor
    public static class LandingPageStat {
        private String pagePath;
        private String engine;
        private long count;
    }
}
