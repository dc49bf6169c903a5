/*
 * One stored traffic row: visits per date, engine and page path, plus optional search metrics the
 * referer filter leaves null.
 */
package run.halo.seo.tools.traffic;

import lombok.Data;

@Data
public class SearchTrafficRecord {

    private String id;

    private String date;

    private String engine;

    private String pagePath;

    private String source;

    private long visits;

    private Long impressions;

    private Double avgPosition;
}
