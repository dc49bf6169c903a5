/*
 * Resolves Spring Data Pageable values from a WebFlux exchange's query parameters and documents
 * those parameters for OpenAPI. One shared resolver is configured once in a static block, and it
 * reads its defaults from the @PageableDefault annotation on a private placeholder method found by
 * reflection. The overload taking a Sort applies that order only when the request gave none.
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.lang.reflect.Method;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.core.MethodParameter;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.data.web.ReactivePageableHandlerMethodArgumentResolver;
import org.springframework.web.server.ServerWebExchange;

/**
 * Utility for resolving pageable parameters and configuring OpenAPI documentation.
 */
public enum PageableUtils {
    /**
     * An enum with no constants cannot be instantiated, leaving only the static members.
     */
    ;

    private static final MethodParameter PAGEABLE_METHOD_PARAMETER;

    private static final ReactivePageableHandlerMethodArgumentResolver PAGEABLE_RESOLVER;

    static {
        try {
            // The looked-up name must match the placeholder method; renaming either makes class
            // initialization fail.
            Method method = PageableUtils.class.getDeclaredMethod("dummy", Pageable.class);
            PAGEABLE_METHOD_PARAMETER = MethodParameter.forParameter(method.getParameters()[0]);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    static {
        var pageableResolver = new ReactivePageableHandlerMethodArgumentResolver();
        // Query pages start at 1, so page=1 resolves to page number 0.
        pageableResolver.setOneIndexedParameters(true);
        // Larger requested sizes are capped, so size=500 resolves to a page size of 100.
        pageableResolver.setMaxPageSize(100);
        PAGEABLE_RESOLVER = pageableResolver;
    }

    private static void dummy(@PageableDefault Pageable pageable) {
        // Looked up by reflection only, to obtain a MethodParameter carrying @PageableDefault.
    }

    public static Pageable resolvePageable(ServerWebExchange exchange) {
        // With no paging parameters the result holds the @PageableDefault values (page 0, size
        // 10).
        return PAGEABLE_RESOLVER.resolveArgumentValue(PAGEABLE_METHOD_PARAMETER, null, exchange);
    }

    public static Pageable resolvePageable(ServerWebExchange exchange,
        Sort fallbackSort) {
        var resolved = resolvePageable(exchange);
        // A sort given in the request always wins; the fallback applies only when none was sent.
        if (resolved.getSort().isUnsorted()) {
            if (resolved.isPaged()) {
                // Keeps the requested page and size; for example page=2&size=20 without sort
                // becomes PageRequest.of(1, 20, fallbackSort).
                return PageRequest.of(resolved.getPageNumber(), resolved.getPageSize(),
                    fallbackSort);
            }
            // An unpaged result becomes one page starting at 0 with Integer.MAX_VALUE size, so the
            // fallback order still applies to the full result.
            return PageRequest.of(0, Integer.MAX_VALUE, fallbackSort);
        }
        return resolved;
    }

    /**
     * Adds OpenAPI parameters for pagination.
     *
     * @param builder the operation builder to add parameters to
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(
            parameterBuilder()
                .name("page")
                .description("Page number (0-based)")
                .in(ParameterIn.QUERY)
                .implementation(Integer.class));

        builder.parameter(
            parameterBuilder()
                .name("size")
                .description("Page size")
                .in(ParameterIn.QUERY)
                .implementation(Integer.class));

        // Declared as a string array so that several sort criteria can be passed as repeated sort
        // parameters.
        builder.parameter(
            parameterBuilder()
                .name("sort")
                .description("Sorting criteria in the format: property(,asc|desc). "
                    + "Default sort order is ascending. Multiple sort criteria are supported.")
                .in(ParameterIn.QUERY)
                .implementationArray(String.class));
    }
}
