/*
 * Holds one recorded crawler visit to a page: the vendor and user agent, the response time, the
 * content size, the status code and the crawl instant, with accessors generated by Lombok.
 */
package run.halo.seo.tools.nitrite;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class NitriteCrawlRecord {

    String id;

    String pagePath;

    String spiderVendor;

    String userAgent;

    long responseTimeMs;

    long contentSize;

    int statusCode;

    Instant crawledAt;

}
