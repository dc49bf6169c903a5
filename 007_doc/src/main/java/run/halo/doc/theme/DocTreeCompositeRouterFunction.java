/*
 * Routes requests under /docs/{projectSlug}/... to the doc tree page the path names. The path is
 * URL-decoded and checked against a pattern, then looked up in the in-memory DocTreeRouteMap. If
 * the lookup misses, or the entry is marked as a language, DocTreeService.findFirstPage resolves a
 * doc tree name instead. Either way the name becomes a handler that hands rendering to
 * DocTreeRequestHandler.
 */
package run.halo.doc.theme;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

import org.springframework.http.server.PathContainer;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriUtils;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;

import reactor.core.publisher.Mono;

import run.halo.doc.model.DocTreeIdentity;
import run.halo.doc.service.DocTreeService;

@Component
@RequiredArgsConstructor
public class DocTreeCompositeRouterFunction implements RouterFunction<ServerResponse> {

    /**
     * The pattern is used to match the doc tree route.
     */
    private static final PathPattern DOC_PATTERN =
        PathPatternParser.defaultInstance.parse("/docs/{projectSlug}/{*otherParts}");

    private final DocTreeRequestHandler docTreeRequestHandler;

    private final DocTreeRouteMap docTreeRouteMap;

    private final DocTreeService docTreeService;

    @NonNull
    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        // We need decode the doc tree route here.
        var rawPath = request.path();
        String path;
        // Decoding lets paths with percent-encoded characters match the decoded route map keys. A
        // malformed escape, such as a trailing '%', makes decode throw, and the raw path is then
        // used unchanged.
        try {
            path = UriUtils.decode(rawPath, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            path = rawPath;
        }
        var pathContainer = PathContainer.parsePath(path);
        // Returning empty tells the router that this function does not handle the request, so
        // other routes get a chance.
        if (!DOC_PATTERN.matches(pathContainer)) {
            return Mono.empty();
        }
        // A copy is needed because path is assigned in two places above, so it is not effectively
        // final and cannot be captured by the lambda.
        var finalPath = path;
        // Deferred so the map lookup and service call run at subscription time, not when route is
        // called.
        return Mono.defer(() -> {
            DocTreeIdentity identity = docTreeRouteMap.get(finalPath);
            if (identity != null && !identity.isMarkedAsLanguage()) {
                String docTreeName = identity.getName();
                return Mono.just(docTreeHandler(docTreeName));
            }
            // Stays empty when no first page is found, which again leaves the request to other
            // routes.
            return docTreeService.findFirstPage(finalPath)
                .map(this::docTreeHandler)
                .switchIfEmpty(Mono.empty());
        });
    }

    /**
     * The handler captures only the name, so the doc tree is loaded again each time it runs.
     */
    HandlerFunction<ServerResponse> docTreeHandler(String docTreeName) {
        return request -> docTreeRequestHandler.handle(request, docTreeName);
    }
}
