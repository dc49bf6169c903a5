/*
 * Storage contract for search traffic rows: single and batch upserts, listing by date range and
 * engine, and daily, distribution and top-landing-page aggregations over a date range. The referer
 * filter in this package writes through upsertAll alone.
 */
package run.halo.seo.tools.traffic;

import java.time.LocalDate;
import java.util.List;

import run.halo.seo.tools.model.SearchTrafficStats;

public interface SearchTrafficStore {

    void upsert(SearchTrafficRecord record);

    void upsertAll(List<SearchTrafficRecord> records);

    List<SearchTrafficRecord> listByDateRange(LocalDate start, LocalDate end, String engine);

    SearchTrafficStats getStatsByDay(LocalDate start, LocalDate end);

    SearchTrafficStats getDistribution(LocalDate start, LocalDate end);

    List<SearchTrafficStats.LandingPageStat> getTopLandingPages(LocalDate start, LocalDate end,
                                                                String engine, int limit);
}
