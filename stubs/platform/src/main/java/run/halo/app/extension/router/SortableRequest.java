package run.halo.app.extension.router;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import java.util.List;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Sort;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;
import run.halo.app.extension.PageRequest;

/**
 * Platform stand-in: the paging, sorting and selector parameters of a list request: page
 * (1-based, default 1), size (default 0, everything), sort (property[,asc|desc], repeatable),
 * labelSelector and fieldSelector (repeatable).
 */
public class SortableRequest {

    protected final MultiValueMap<String, String> queryParams;

    public SortableRequest(ServerWebExchange exchange) {
        this.queryParams = exchange.getRequest().getQueryParams();
    }

    public Sort getSort() {
        return Sort.by(queryParams.getOrDefault("sort", List.of()).stream()
            .map(term -> term.split(","))
            .map(term -> term.length > 1 && "desc".equalsIgnoreCase(term[1])
                ? Sort.Order.desc(term[0]) : Sort.Order.asc(term[0]))
            .toList());
    }

    public List<String> getLabelSelector() {
        return queryParams.get("labelSelector");
    }

    public List<String> getFieldSelector() {
        return queryParams.get("fieldSelector");
    }

    public PageRequest toPageRequest() {
        return new PageRequest(number("page", 1), number("size", 0), getSort());
    }

    private int number(String name, int defaultValue) {
        String value = queryParams.getFirst(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ServerWebInputException("Invalid " + name + ": " + value);
        }
    }

    /**
     * Documents the parameters above on an operation.
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder().in(ParameterIn.QUERY).name("page")
                .description("Page number, from 1.").implementation(Integer.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY).name("size")
                .description("Page size; 0 for all.").implementation(Integer.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY).name("sort")
                .description("property[,asc|desc]").implementationArray(String.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY).name("labelSelector")
                .description("key=value, key!=value, key or !key")
                .implementationArray(String.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY).name("fieldSelector")
                .description("index=value").implementationArray(String.class));
    }
}
