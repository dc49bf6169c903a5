package run.halo.app.search;

import lombok.RequiredArgsConstructor;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;
import run.halo.app.search.event.HaloDocumentRebuildRequestEvent;

/**
 * Platform stand-in: the public search (GET
 * /apis/api.halo.run/v1alpha1/indices/-/search?keyword=&amp;limit=10)
 * and the console's rebuild of the index (POST
 * /apis/console.api.halo.run/v1alpha1/indices/-/rebuild), which publishes a rebuild request.
 */
@Component
@RequiredArgsConstructor
public class SearchEndpoints implements RouterFunction<ServerResponse> {

    private final InMemorySearchEngine searchEngine;

    private final ApplicationEventPublisher eventPublisher;

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return RouterFunctions.route()
            .GET("/apis/api.halo.run/v1alpha1/indices/-/search", req -> ServerResponse.ok()
                .bodyValue(searchEngine.search(req.queryParam("keyword").orElse(""),
                    req.queryParam("limit").map(Integer::parseInt).orElse(10))))
            .POST("/apis/console.api.halo.run/v1alpha1/indices/-/rebuild", req -> {
                eventPublisher.publishEvent(new HaloDocumentRebuildRequestEvent(this));
                return ServerResponse.accepted().build();
            })
            .build()
            .route(request);
    }
}
