/*
 * Serves GET requests that accept text/html at paths taken from a static registry of file
 * locations, proxying each request to the location the path came from. The router list is rebuilt
 * from the shared map on every route and accept call, so entries added through putPathMap or
 * removed through removePathMap take effect on the next request with no re-registration. For each
 * entry the file name of the stored value becomes an exact request path. Its handler fetches the
 * stored location through ExternalLinkProcessor and returns the fetched body with status 200.
 */
package run.halo.social.login.custom;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RequestPredicate;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalLinkProcessor;

@Slf4j
@Component
public class DynamicWechatDomainAuthEndpoint implements RouterFunction<ServerResponse> {

    private final WebClient webClient = WebClient.builder().build();
    /**
     * Static, so every instance and every caller of putPathMap and removePathMap share one
     * registry. A concurrent map lets entries change while routerFunctions iterates the key set.
     * Keys only identify entries; routing uses the values alone.
     */
    private static Map<String, String> pathMap = new ConcurrentHashMap<>();

    public static void putPathMap(String key, String value) {
        pathMap.put(key, value);
    }

    public static void removePathMap(String key) {
        pathMap.remove(key);
    }

    private final ExternalLinkProcessor externalLinkProcessor;

    public DynamicWechatDomainAuthEndpoint(
        ExternalLinkProcessor externalLinkProcessor) {
        this.externalLinkProcessor = externalLinkProcessor;
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        // Routers are tried in order and next keeps the first match; if no entry matches, the
        // result is empty and the request falls through to other routes.
        return Flux.fromIterable(routerFunctions())
                .concatMap(routerFunction -> routerFunction.route(request))
                .next();
    }

    @Override
    public void accept(@NonNull RouterFunctions.Visitor visitor) {
        routerFunctions().forEach(routerFunction -> routerFunction.accept(visitor));
    }

    private List<RouterFunction<ServerResponse>> routerFunctions() {
        return pathMap.keySet().stream().map(key -> {
            String filePath = pathMap.get(key);
            // Only the last path segment is kept, so a value of "a/b/verify.txt" is served at
            // "/verify.txt". Two entries with the same file name give two identical predicates,
            // and the one that comes first in key-set order handles the request.
            String reqPath = "/" + StringUtils.getFilename(filePath);
            return RouterFunctions.route(
                    RequestPredicates.methods(HttpMethod.GET)
                            .and(exactPath(reqPath))
                            .and(RequestPredicates.accept(MediaType.TEXT_HTML)),
                    handlerFunction(filePath));
        }).collect(Collectors.toList());
    }

    HandlerFunction<ServerResponse> handlerFunction(String path) {
        // The upstream body is read as a String whatever the upstream status is, and it is
        // returned as 200. An empty upstream body yields an empty Mono rather than a response.
        return request -> webClient.get()
                .uri(externalLinkProcessor.processLink(path))
                .exchangeToMono(clientResponse -> clientResponse.bodyToMono(String.class))
                .flatMap(body -> ServerResponse.ok().bodyValue(body));

    }

    private RequestPredicate exactPath(String path) {
        return request -> {
            // The route path is percent-encoded so it can be compared with the raw request path.
            // Matching is exact string equality, so a trailing slash or a query-free variant with
            // different encoding does not match.
            String encodedRoutePath = UriUtils.encodePath(path, StandardCharsets.UTF_8);
            String requestPath = request.requestPath().pathWithinApplication().value();
            return Objects.equals(requestPath, encodedRoutePath);
        };
    }
}
