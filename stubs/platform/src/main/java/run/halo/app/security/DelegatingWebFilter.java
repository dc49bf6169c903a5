package run.halo.app.security;

import java.util.List;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;
import reactor.core.publisher.Mono;
import run.halo.app.plugin.extensionpoint.ExtensionGetter;

/**
 * Platform stand-in: a place in the security filter chain where the filters of one type, from
 * the server and the started plugins, run in their order.
 */
public class DelegatingWebFilter implements WebFilter {

    private final ExtensionGetter extensionGetter;

    private final Class<? extends WebFilter> type;

    public DelegatingWebFilter(ExtensionGetter extensionGetter, Class<? extends WebFilter> type) {
        this.extensionGetter = extensionGetter;
        this.type = type;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        return extensionGetter.getExtensions(type)
            .collectSortedList(AnnotationAwareOrderComparator.INSTANCE)
            .flatMap(filters -> next(filters, 0, chain).filter(exchange));
    }

    private static WebFilterChain next(List<? extends WebFilter> filters, int index,
        WebFilterChain last) {
        if (index == filters.size()) {
            return last;
        }
        return exchange -> filters.get(index)
            .filter(exchange, next(filters, index + 1, last));
    }
}
