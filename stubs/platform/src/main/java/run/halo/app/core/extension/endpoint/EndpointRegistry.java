package run.halo.app.core.extension.endpoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.HandlerFunction;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.util.StringUtils;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: serves every CustomEndpoint under /apis/{group}/{version} (/api/{version}
 * for the core group), the server's at start and each plugin's while it runs, and the plain
 * router functions of the plugins.
 */
@Component
@Order(0)
public class EndpointRegistry implements RouterFunction<ServerResponse> {

    private final List<RouterFunction<ServerResponse>> routes = new CopyOnWriteArrayList<>();

    public EndpointRegistry(ObjectProvider<CustomEndpoint> endpoints) {
        endpoints.orderedStream().forEach(e -> routes.add(nest(e)));
    }

    /**
     * Puts a custom endpoint under its group and version.
     */
    public static RouterFunction<ServerResponse> nest(CustomEndpoint endpoint) {
        var gv = endpoint.groupVersion();
        String prefix = StringUtils.hasText(gv.group())
            ? "/apis/" + gv.group() + "/" + gv.version() : "/api/" + gv.version();
        return RouterFunctions.nest(RequestPredicates.path(prefix), endpoint.endpoint());
    }

    public void add(RouterFunction<ServerResponse> route) {
        routes.add(route);
    }

    public void remove(RouterFunction<ServerResponse> route) {
        routes.remove(route);
    }

    @Override
    public Mono<HandlerFunction<ServerResponse>> route(ServerRequest request) {
        return Flux.fromIterable(routes).concatMap(r -> r.route(request)).next();
    }
}
