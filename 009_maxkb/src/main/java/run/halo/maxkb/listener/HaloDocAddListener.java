/*
 * Turns search-index add requests into Synchronization records when publish-time sync is switched
 * on. For each document it asks HaloDocProcessorFactory for the matching sync rules and creates
 * one Synchronization per rule. It blocks until those records are stored, so documents are handled
 * one after another. A document with no matching rules produces nothing. Spring's @Async runs the
 * listener off the publishing thread.
 */
package run.halo.maxkb.listener;

import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.maxkb.MaxKBConfigGetter;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.processor.HaloDocProcessorFactory;

@Async
@Component
@AllArgsConstructor
public class HaloDocAddListener implements ApplicationListener<HaloDocumentAddRequestEvent> {

    private final MaxKBConfigGetter configGetter;

    private final ReactiveExtensionClient client;

    private final HaloDocProcessorFactory haloDocProcessorFactory;

    @Override
    public void onApplicationEvent(HaloDocumentAddRequestEvent event) {
        // The onPublish setting is read once per event; when it is off, every document in the
        // batch is ignored.
        boolean isOnPublish = configGetter.getSyncSetting().onPublish();
        if (!isOnPublish) {
            return;
        }
        event.getDocuments()
            .forEach(this::createSynchronization);
    }

    private void createSynchronization(HaloDocument document) {
        // Flux.concat subscribes to each create only after the previous one completes, so one
        // document's records are written in rule order. block() makes this thread wait, and an
        // error from any create is thrown here, which stops the documents after it in the event.
        haloDocProcessorFactory.getSyncRules(document)
            .flatMapMany(syncRules -> Flux.concat(
                syncRules.stream()
                    .map(syncRule -> createSynchronization(document, syncRule))
                    .collect(Collectors.toList())
            ))
            .then()
            .block();
    }

    private Mono<Synchronization> createSynchronization(HaloDocument document, SyncRule syncRule) {
        var operate = Synchronization.Operate.CREATE;
        // Even with a matching rule, a document that is unpublished, recycled or not exposed is
        // queued as DELETE. Example: a published, exposed, non-recycled document gets CREATE; the
        // same document unpublished gets DELETE.
        if (!document.isPublished() || document.isRecycled() || !document.isExposed()) {
            operate = Synchronization.Operate.DELETE;
        }

        var sync = new Synchronization();
        var metadata = new Metadata();
        // The server completes the name from this prefix, so repeated events for the same document
        // create separate records rather than colliding on one name.
        metadata.setGenerateName("auto-document-sync-");
        var spec = sync.getSpec();
        spec.setDocId(document.getId());
        spec.setHaloDocument(document);
        spec.setMethod(Synchronization.Method.AUTOMATIC);
        // operate
        spec.setOperate(operate);
        // The QA flag is taken from the current related-question setting when the record is
        // created, not from the rule.
        spec.setQa(configGetter.getSyncSetting().onRelatedQuestion());
        // The record is tied to the rule that matched by that rule's metadata name.
        spec.setRuleName(syncRule.getMetadata().getName());
        sync.setMetadata(metadata);
        return client.create(sync);
    }

}
