package run.halo.app.core.extension.endpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;

/**
 * Platform stand-in: reads the sort of a list request from its "sort" query parameters, each
 * "property[,property...][,asc|desc]" (ascending when no direction is given).
 */
public interface SortResolver {

    SortResolver defaultInstance = exchange -> {
        List<Sort.Order> orders = new ArrayList<>();
        for (String value : exchange.getRequest().getQueryParams()
            .getOrDefault("sort", List.of())) {
            List<String> parts = new ArrayList<>(Arrays.asList(value.split(",")));
            Sort.Direction direction = Sort.Direction.fromOptionalString(parts.getLast())
                .orElse(null);
            if (direction != null) {
                parts.removeLast();
            }
            parts.stream().filter(p -> !p.isBlank()).forEach(p -> orders.add(
                new Sort.Order(direction == null ? Sort.Direction.ASC : direction, p.trim())));
        }
        return Sort.by(orders);
    };

    Sort resolve(ServerWebExchange exchange);
}
