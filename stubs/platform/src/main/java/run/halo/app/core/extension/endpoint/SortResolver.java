package run.halo.app.core.extension.endpoint;

import java.util.List;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;

/**
 * Platform stand-in: reads the sort query parameters ("property,asc" or "property,desc", one per
 * parameter) of a request.
 */
public class SortResolver {

    public static final SortResolver defaultInstance = new SortResolver();

    public Sort resolve(ServerWebExchange exchange) {
        List<String> sorts = exchange.getRequest().getQueryParams().getOrDefault("sort", List.of());
        return Sort.by(sorts.stream()
            .map(s -> s.split(","))
            .map(s -> s.length > 1 && "desc".equalsIgnoreCase(s[1])
                ? Sort.Order.desc(s[0]) : Sort.Order.asc(s[0]))
            .toList());
    }
}
