package run.halo.app.theme;

import lombok.AllArgsConstructor;
import lombok.Data;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.SinglePage;

/**
 * Platform stand-in: changes the content of a single page before the theme renders it; every
 * handler of the server and the started plugins runs in turn.
 */
public interface ReactiveSinglePageContentHandler {

    Mono<SinglePageContentContext> handle(SinglePageContentContext singlePageContent);

    /**
     * The page being rendered and its content (HTML).
     */
    @Data
    @AllArgsConstructor
    class SinglePageContentContext {
        private SinglePage singlePage;
        private String content;
    }
}
