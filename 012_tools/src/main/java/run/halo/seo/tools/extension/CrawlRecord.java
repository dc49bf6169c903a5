package run.halo.seo.tools.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * A bot crawl kept as an extension; CrawlRecordReconciler moves each into the Nitrite store.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "seo.halo.run", version = "v1alpha1", kind = "CrawlRecord",
    plural = "crawlrecords", singular = "crawlrecord")
public class CrawlRecord extends AbstractExtension {

    private Spec spec;

    @Data
    public static class Spec {
        private String pagePath;
        private String spiderVendor;
        private long responseTimeMs;
        private long contentSize;
        private int statusCode;
    }
}
