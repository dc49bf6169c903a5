/*
 * Reads the query parameters of an entry-list request and turns them into list options for the
 * entries of a single form template. toListOptions starts from any label and field selectors. It
 * then requires a non-blank template and adds an optional keyword search over all entry values.
 * getSort maps creationTimestamp to its metadata path. buildParameters documents the same two
 * parameters for the generated API description.
 */
package run.halo.contact.form.entry;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Optional;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Sort;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.SortableRequest;
import run.halo.app.extension.router.selector.SelectorUtil;

public class EntryQuery extends SortableRequest {
    public EntryQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(requiredMode = REQUIRED, name = "template")
    public String getTemplate() {
        // Returns only the first value when the parameter is repeated; toListOptions does the
        // trimming and the blank check.
        return queryParams.getFirst("template");
    }

    @Schema(name = "keyword")
    public String getKeyword() {
        return queryParams.getFirst("keyword");
    }

    @Override
    public Sort getSort() {
        var rawSort = super.getSort();
        var sortOrders = rawSort.stream()
            .map(order -> {
                // Only this one property is renamed. An order on creationTimestamp descending
                // becomes metadata.creationTimestamp descending, and an order on any other
                // property keeps its name and direction.
                if ("creationTimestamp".equals(order.getProperty())) {
                    return order.withProperty("metadata.creationTimestamp");
                }
                return order;
            })
            .toList();
        return Sort.by(sortOrders);
    }

    public ListOptions toListOptions() {
        var builder = ListOptions.builder(
            SelectorUtil.labelAndFieldSelectorToListOptions(getLabelSelector(),
                getFieldSelector())
        );

        // A value of "  contact " filters on spec.formTemplateName equal to "contact". A null or
        // all-space value throws ServerWebInputException, so the whole list request fails instead
        // of returning entries from every template.
        Optional.ofNullable(getTemplate())
            .map(String::trim)
            .filter(template -> !template.isBlank()).ifPresentOrElse(
                template -> builder.andQuery(Queries.equal("spec.formTemplateName", template)),
                () -> {
                    throw new ServerWebInputException("Template must not be empty");
                });

        Optional.ofNullable(getKeyword())
            .map(String::trim)
            .filter(keyword -> !keyword.isBlank())
            .ifPresent(keyword -> builder.andQuery(
                Queries.contains("spec.entries.values", keyword)
            ));

        return builder.build();
    }

    public static void buildParameters(Builder builder) {
        SortableRequest.buildParameters(builder);
        builder.parameter(parameterBuilder()
            .in(ParameterIn.QUERY)
            .name("template")
            .description("The name of the form template to which the entry belongs.")
            .required(true)
            .implementation(String.class));
        builder.parameter(parameterBuilder()
            .in(ParameterIn.QUERY)
            .name("keyword")
            .description("The keyword to search entries. It will search in all entry values.")
            .implementation(String.class));
    }
}
