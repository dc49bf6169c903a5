/*
 * Response body of the analytics route, holding per-category lists of named counts with
 * percentages, submissions per day, and the overall total. Lombok's @Data supplies the accessors
 * used to fill and serialize it.
 */
package run.halo.contact.form.analytics;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class AnalyticsResult {

    private List<StatItem> sourceStats;

    private List<StatItem> mediumStats;

    private List<StatItem> campaignStats;

    private List<StatItem> deviceTypeStats;

    private List<StatItem> osStats;

    private List<StatItem> browserStats;

    private Map<String, Long> dailyTrend;

    private Long totalSubmissions;

    @Data
    public static class StatItem {
        private String name;
        private Long count;
        private Double percentage;

        /**
         * This is the only constructor, so every item is built with all three values.
         */
        public StatItem(String name, Long count, Double percentage) {
            this.name = name;
            this.count = count;
            this.percentage = percentage;
        }
    }
}
