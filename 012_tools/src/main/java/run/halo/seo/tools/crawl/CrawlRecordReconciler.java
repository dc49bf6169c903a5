/*
 * Moves crawl records stored as CrawlRecord extensions into the CrawlRecordStore. Each reconcile
 * fetches the extension by name, converts it, saves it to the store and then deletes the
 * extension, without asking for a retry. syncAllOnStart makes every existing extension go through
 * this at startup.
 */
package run.halo.seo.tools.crawl;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.seo.tools.extension.CrawlRecord;
import run.halo.seo.tools.nitrite.NitriteCrawlRecord;

@Component
@AllArgsConstructor
public class CrawlRecordReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    private final CrawlRecordStore crawlRecordStore;

    @Override
    public Result reconcile(Request request) {
        client.fetch(CrawlRecord.class, request.name())
            .ifPresent(crawlRecord -> {
                // Skip extensions that are already marked for deletion.
                if (ExtensionUtil.isDeleted(crawlRecord)) {
                    return;
                }
                var record = toNitriteCrawlRecord(crawlRecord);
                // Saving comes before deleting, so if save throws the extension is kept.
                crawlRecordStore.save(record);
                client.delete(crawlRecord);
            });
        return Result.doNotRetry();
    }

    /**
     * The extension name becomes the record id, and its creation timestamp becomes crawledAt.
     */
    private NitriteCrawlRecord toNitriteCrawlRecord(CrawlRecord crawlRecord) {
        var record = new NitriteCrawlRecord();
        record.setId(crawlRecord.getMetadata().getName());
        record.setPagePath(crawlRecord.getSpec().getPagePath());
        record.setSpiderVendor(crawlRecord.getSpec().getSpiderVendor());
        record.setResponseTimeMs(crawlRecord.getSpec().getResponseTimeMs());
        record.setContentSize(crawlRecord.getSpec().getContentSize());
        record.setStatusCode(crawlRecord.getSpec().getStatusCode());
        record.setCrawledAt(crawlRecord.getMetadata().getCreationTimestamp());
        return record;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new CrawlRecord())
            .syncAllOnStart(true)
            .build();
    }
}
