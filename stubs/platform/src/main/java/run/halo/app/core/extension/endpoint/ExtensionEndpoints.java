package run.halo.app.core.extension.endpoint;

import java.util.Optional;
import lombok.RequiredArgsConstructor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import reactor.core.publisher.Mono;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.PageRequest;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.extension.router.selector.LabelSelector;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Platform stand-in: the generic API of every registered kind: list, get, create, update and
 * delete at /apis/{group}/{version}/{plural}[/{name}], the core group at /api/{version}. Lists
 * take labelSelector (key=value, key!=value, key, !key), fieldSelector (index=value), page, size
 * and sort (property,asc|desc).
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
@RequiredArgsConstructor
public class ExtensionEndpoints implements RouterFunction<ServerResponse> {

    private final SchemeManager schemeManager;

    private final ReactiveExtensionClient client;

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return RouterFunctions.route()
            .GET("/apis/{group}/{version}/{plural}", this::list)
            .GET("/api/{version}/{plural}", this::list)
            .POST("/apis/{group}/{version}/{plural}", this::create)
            .POST("/api/{version}/{plural}", this::create)
            .GET("/apis/{group}/{version}/{plural}/{name}", this::get)
            .GET("/api/{version}/{plural}/{name}", this::get)
            .PUT("/apis/{group}/{version}/{plural}/{name}", this::update)
            .PUT("/api/{version}/{plural}/{name}", this::update)
            .DELETE("/apis/{group}/{version}/{plural}/{name}", this::delete)
            .DELETE("/api/{version}/{plural}/{name}", this::delete)
            .build()
            .route(request);
    }

    private Scheme scheme(ServerRequest request) {
        String group = request.pathVariables().getOrDefault("group", "");
        return schemeManager.fetch(group, request.pathVariable("version"),
                request.pathVariable("plural"))
            .orElseThrow(() -> new NotFoundException("No kind at " + request.path()));
    }

    private static Mono<ServerResponse> json(Object body) {
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
            .bodyValue(JsonUtils.objectToJson(body));
    }

    private Mono<ServerResponse> list(ServerRequest request) {
        Scheme scheme = scheme(request);
        ListOptions options = new ListOptions();
        var labels = request.queryParams().get("labelSelector");
        if (labels != null) {
            options.setLabelSelector(LabelSelector.parse(labels));
        }
        var fields = request.queryParams().get("fieldSelector");
        if (fields != null) {
            Query query = QueryFactory.and(fields.stream()
                .map(f -> f.split("=", 2))
                .map(f -> QueryFactory.equal(f[0], f.length > 1 ? f[1] : ""))
                .toArray(Query[]::new));
            options.setFieldSelector(FieldSelector.of(query));
        }
        Sort sort = Sort.by(request.queryParams().getOrDefault("sort", java.util.List.of())
            .stream()
            .map(s -> s.split(","))
            .map(s -> s.length > 1 && "desc".equalsIgnoreCase(s[1])
                ? Sort.Order.desc(s[0]) : Sort.Order.asc(s[0]))
            .toList());
        int page = request.queryParam("page").map(Integer::parseInt).orElse(1);
        int size = request.queryParam("size").map(Integer::parseInt).orElse(0);
        return client.listBy(scheme.type(), options, new PageRequest(page, size, sort))
            .flatMap(ExtensionEndpoints::json);
    }

    private Mono<ServerResponse> get(ServerRequest request) {
        Scheme scheme = scheme(request);
        String name = request.pathVariable("name");
        return client.fetch(scheme.type(), name)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(name + " not found")))
            .flatMap(ExtensionEndpoints::json);
    }

    private Mono<? extends Extension> body(ServerRequest request, Scheme scheme) {
        return request.bodyToMono(String.class)
            .map(json -> JsonUtils.jsonToObject(json, scheme.type()));
    }

    private Mono<ServerResponse> create(ServerRequest request) {
        Scheme scheme = scheme(request);
        return body(request, scheme).flatMap(client::create).flatMap(ExtensionEndpoints::json);
    }

    private Mono<ServerResponse> update(ServerRequest request) {
        Scheme scheme = scheme(request);
        String name = request.pathVariable("name");
        return body(request, scheme)
            .doOnNext(e -> Optional.ofNullable(e.getMetadata())
                .filter(m -> StringUtils.hasText(m.getName()) && !name.equals(m.getName()))
                .ifPresent(m -> {
                    throw new IllegalArgumentException("The name in the body is not " + name);
                }))
            .doOnNext(e -> e.getMetadata().setName(name))
            .flatMap(client::update)
            .flatMap(ExtensionEndpoints::json);
    }

    private Mono<ServerResponse> delete(ServerRequest request) {
        Scheme scheme = scheme(request);
        String name = request.pathVariable("name");
        return client.fetch(scheme.type(), name)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(name + " not found")))
            .flatMap(client::delete)
            .flatMap(ExtensionEndpoints::json);
    }
}
