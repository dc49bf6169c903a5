package run.halo.app.search;

import reactor.core.publisher.Flux;

/**
 * Platform stand-in: hands all documents of one type to the site search.
 */
public interface HaloDocumentsProvider {

    Flux<HaloDocument> fetchAll();

    String getType();
}
