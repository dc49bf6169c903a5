/*
 * Handles a full index rebuild by queuing CREATE Synchronizations for every document that the
 * registered providers return. It first requires an enabled, available search engine. It then
 * fetches all documents from each HaloDocumentsProvider, resolves the matching sync rules per
 * document and creates one record per rule. It blocks until everything is stored. The onPublish
 * setting is not checked here.
 */
package run.halo.maxkb.listener;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;
import run.halo.app.search.SearchEngine;
import run.halo.app.search.event.HaloDocumentRebuildRequestEvent;
import run.halo.maxkb.MaxKBConfigGetter;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.processor.HaloDocProcessorFactory;

@Async
@Component
@AllArgsConstructor
public class HaloDocRebuildListener implements ApplicationListener<HaloDocumentRebuildRequestEvent> {

    private final ExtensionGetter extensionGetter;

    private final MaxKBConfigGetter configGetter;

    private final HaloDocProcessorFactory haloDocProcessorFactory;

    private final ReactiveExtensionClient client;

    @Override
    public void onApplicationEvent(HaloDocumentRebuildRequestEvent event) {
        // The search engine value is only a gate and is otherwise unused; if none is available,
        // the error is thrown from block() and no record is created.
        getSearchEngine().flatMapMany(searchEngine ->
                extensionGetter.getExtensions(HaloDocumentsProvider.class))
            .flatMap(HaloDocumentsProvider::fetchAll)
            .flatMap(this::createSynchronization)
            .then()
            .block();
    }

    private Mono<SearchEngine> getSearchEngine() {
        return extensionGetter.getEnabledExtension(SearchEngine.class)
            .filter(SearchEngine::available)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Search engine is not "
                + "available.")));
    }

    private Flux<Synchronization> createSynchronization(HaloDocument document) {
        // Rules for one document are created in sequence through concat, while the outer flatMap
        // handles documents concurrently, so records of different documents may be stored in any
        // order.
        return haloDocProcessorFactory.getSyncRules(document)
            .flatMapMany(syncRules -> Flux.concat(
                syncRules.stream()
                    .map(syncRule -> createSynchronization(document, syncRule))
                    .toList()
            ));
    }

    private Mono<Synchronization> createSynchronization(HaloDocument document, SyncRule syncRule) {
        //判断文章是否有内容，summary的情况
        if (StringUtils.isBlank(document.getContent())) {
            // Blank content yields no record for this rule instead of an error, so the other rules
            // and documents still proceed.
            return Mono.empty();
        }

        var sync = new Synchronization();
        var metadata = new Metadata();
        metadata.setGenerateName("auto-document-sync-");
        var spec = sync.getSpec();
        spec.setDocId(document.getId());
        spec.setHaloDocument(document);
        spec.setMethod(Synchronization.Method.AUTOMATIC);
        // operate
        spec.setOperate(Synchronization.Operate.CREATE);
        spec.setQa(configGetter.getSyncSetting().onRelatedQuestion());
        spec.setRuleName(syncRule.getMetadata().getName());
        sync.setMetadata(metadata);
        return client.create(sync);
    }
}
