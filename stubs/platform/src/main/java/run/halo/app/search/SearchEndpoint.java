package run.halo.app.search;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

/**
 * Platform stand-in: the public site search,
 * {@code GET /apis/api.halo.run/v1alpha1/search?keyword=...&limit=10}.
 */
@Component
@RequiredArgsConstructor
public class SearchEndpoint implements CustomEndpoint {

    private final DocumentIndex index;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return RouterFunctions.route().GET("/search", request -> {
            var keyword = request.queryParam("keyword").orElse("");
            int limit = request.queryParam("limit").map(Integer::parseInt).orElse(10);
            return ServerResponse.ok().bodyValue(index.search(keyword, limit));
        }).build();
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.halo.run/v1alpha1");
    }
}
