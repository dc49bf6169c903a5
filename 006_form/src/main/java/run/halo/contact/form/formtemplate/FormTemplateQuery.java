/*
 * Parses a form-template listing request and converts it into list options. toListOptions starts
 * from the label and field selectors. It then adds an optional keyword that matches display name,
 * description or metadata name, and an optional exact owner filter, trimming both values first.
 * getSort maps creationTimestamp to its metadata path. buildParameters documents keyword and
 * ownerName alongside the inherited sort and paging parameters.
 */
package run.halo.contact.form.formtemplate;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Optional;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.extension.router.SortableRequest;
import run.halo.app.extension.router.selector.SelectorUtil;

public class FormTemplateQuery extends SortableRequest {

    public FormTemplateQuery(ServerWebExchange exchange) {
        super(exchange);
    }

    @Schema(name = "keyword")
    public String getKeyword() {
        return queryParams.getFirst("keyword");
    }

    @Schema(description = "Owner name.")
    public String getOwnerName() {
        // Like getKeyword, this returns the first raw value; toListOptions trims it and ignores
        // blanks.
        return queryParams.getFirst("ownerName");
    }

    @Override
    public Sort getSort() {
        var rawSort = super.getSort();
        var sortOrders = rawSort.stream()
            .map(order -> {
                // Only creationTimestamp is renamed, to metadata.creationTimestamp; an order on
                // any other property keeps its name and direction.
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
        // The keyword " form " becomes "form" and adds one query that matches when
        // spec.displayName, spec.description or metadata.name contains it. The three tests are
        // joined with or, and that query is ANDed with the selector filters. A null or
        // whitespace-only keyword adds nothing.
        Optional.ofNullable(getKeyword())
            .map(String::trim)
            .filter(StringUtils::hasText)
            .ifPresent(keyword -> {
                builder.andQuery(Queries.or(
                    Queries.contains("spec.displayName", keyword),
                    Queries.contains("spec.description", keyword),
                    Queries.contains("metadata.name", keyword)
                ));
            });

        // A blank owner name adds no filter. Otherwise the trimmed value is matched exactly
        // against spec.ownerName.
        Optional.ofNullable(getOwnerName())
            .map(String::trim)
            .filter(ownerName -> !ownerName.isBlank())
            .ifPresent(ownerName -> builder.andQuery(
                Queries.equal("spec.ownerName",
                    ownerName)
            ));

        return builder.build();
    }

    public static void buildParameters(Builder builder) {
        SortableRequest.buildParameters(builder);
        builder.parameter(parameterBuilder()
            .in(ParameterIn.QUERY)
            .name("keyword")
            .description("Keyword to search form templates by name, display name or description.")
            .implementation(String.class));
        builder.parameter(parameterBuilder()
            .in(ParameterIn.QUERY)
            .name("ownerName")
            .description("Owner name of the form template.")
            .implementation(String.class));
    }
}
