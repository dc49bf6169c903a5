/*
 * Holds the results of a site's SEO checks as flags plus a redirection count, built through the
 * Lombok builder, and adds one derived indexability flag to the JSON output.
 */
package run.halo.seo.tools.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Overview {

    private boolean httpsEnabled;

    private boolean hasDescription;

    private boolean sitemapEnabled;

    private boolean robotsEnabled;

    private boolean hasNoIndexMeta;

    private boolean crawlable;

    private boolean pushEnabled;

    private boolean crawlerEnabled;

    private boolean searchVerificationConfigured;

    private boolean structuredDataEnabled;

    private boolean socialMediaConfigured;

    private boolean canonicalLinkEnabled;

    private int redirectionCount;

    /**
     * Jackson writes this as allowSearchEngineIndex; it is true only when the site is crawlable
     * and has no noindex meta, so crawlable with noindex gives false.
     */
    @JsonProperty
    public boolean getAllowSearchEngineIndex() {
        return !hasNoIndexMeta && crawlable;
    }
}
