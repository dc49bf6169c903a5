package run.halo.app.search;

import reactor.core.publisher.Flux;

/**
 * Platform stand-in: gives all documents of one type, for a rebuild of the search index.
 */
public interface HaloDocumentsProvider {

    Flux<HaloDocument> fetchAll();

    String getType();
}
