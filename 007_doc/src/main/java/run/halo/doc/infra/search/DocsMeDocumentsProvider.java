/*
 * Supplies every Doc not marked for deletion to the search engine as index documents, for a full
 * rebuild of the index. Docs are read page by page and each is turned into a HaloDocument by the
 * shared converter.
 */
package run.halo.doc.infra.search;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;
import run.halo.doc.extensions.Doc;
import run.halo.doc.infra.ReactiveExtensionPaginatedOperator;

@Component
@AllArgsConstructor
public class DocsMeDocumentsProvider implements HaloDocumentsProvider {

    private final DocumentConverter converter;

    private final ReactiveExtensionPaginatedOperator paginatedOperator;

    @Override
    public Flux<HaloDocument> fetchAll() {
        var listOptions = ListOptions.builder()
            .fieldQuery(QueryFactory.isNull("metadata.deletionTimestamp"))
            .build();
        // flatMap may run conversions at the same time, so output order need not match listing
        // order.
        return paginatedOperator.list(Doc.class, listOptions)
            .flatMap(converter::convert);
    }

    @Override
    public String getType() {
        // The same type the converter stamps on each document, which ties provided entries to this
        // provider.
        return DocumentConverter.DOCUMENT_TYPE;
    }

}
