/*
 * Queues a DELETE Synchronization for each document id in a search-index delete request, but only
 * when on-delete sync is enabled. Unlike the add path, no sync rules are consulted, and only the
 * id is attached: no document body and no rule name.
 */
package run.halo.maxkb.listener;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;
import run.halo.maxkb.MaxKBConfigGetter;
import run.halo.maxkb.extension.Synchronization;

@Async
@Component
@AllArgsConstructor
public class HaloDocDeleteListener implements ApplicationListener<HaloDocumentDeleteRequestEvent> {

    private final MaxKBConfigGetter configGetter;

    private final ReactiveExtensionClient client;

    @Override
    public void onApplicationEvent(HaloDocumentDeleteRequestEvent event) {
        boolean isDelete = configGetter.getSyncSetting().onDelete();
        if (!isDelete) {
            return;
        }
        event.getDocIds().forEach(this::createSynchronization);
    }

    private void createSynchronization(String docId) {
        var sync = new Synchronization();
        var metadata = new Metadata();
        metadata.setGenerateName("auto-document-sync-");
        var spec = sync.getSpec();
        spec.setDocId(docId);
        spec.setMethod(Synchronization.Method.AUTOMATIC);
        spec.setOperate(Synchronization.Operate.DELETE);
        sync.setMetadata(metadata);
        // block() stores each record before the next id is handled; a failed create throws and
        // skips the ids after it.
        client.create(sync).block();
    }

}
