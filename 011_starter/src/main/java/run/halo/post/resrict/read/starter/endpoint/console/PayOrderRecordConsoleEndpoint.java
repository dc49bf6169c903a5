/*
 * Exposes console HTTP routes to search, delete and cancel payment order records, handing each to
 * PayOrderRecordService and writing its result as a 200 response body. Search wraps the request in
 * the inner PayOrderRecordQuery, which reads status and sort from the query string and turns them
 * into a filter predicate and a comparator for the service to use. Delete and cancel take the
 * record name from the path. Each route also carries springdoc metadata, so the OpenAPI
 * description comes from the same builder chain that registers the handler.
 */
package run.halo.post.resrict.read.starter.endpoint.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.core.extension.endpoint.SortResolver;
import run.halo.app.extension.Comparators;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.router.IListRequest;
import run.halo.post.resrict.read.starter.entity.PayOrderRecordRes;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;

/**
 * 三方支付订单信息控制台api
 */
@Component
@RequiredArgsConstructor
public class PayOrderRecordConsoleEndpoint implements CustomEndpoint {

    /**
     * OpenAPI tag shared by all three operations so the generated docs group them together.
     */
    private final String tag = "console.post.restrict.halo.run/v1alpha1/PayOrderRecord";

    private final PayOrderRecordService recordService;

    /**
     * Builds one router with three routes; the second lambda of each call only feeds springdoc
     * documentation and does not affect request handling.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/payorderrecords", request -> {
                // A fresh query object per request, since it holds that request's exchange and
                // parameters.
                final var query = new PayOrderRecordQuery(request);
                // The service result becomes the body with status 200; if the service emits
                // nothing, flatMap emits no response either.
                return recordService.search(query).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
            }, builder -> builder.operationId("SearchV1alpha1PayOrderRecord")
                .tag(tag)
                .description("Search V1alpha1 PayOrderRecord")
                .parameter(parameterBuilder().implementation(PayOrderRecordQuery.class))
                .response(responseBuilder().implementation(ListResult.generateGenericClass(PayOrderRecordRes.class))))
            .DELETE("/payorderrecords/{name}", request -> {
                // The path segment is passed to the service unchanged as the record name.
                final var name = request.pathVariable("name");
                return recordService.delete(name).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
            }, builder -> builder.operationId("DeleteV1alpha1PayOrderRecord")
                .tag(tag)
                .description("Delete V1alpha1 PayOrderRecord")
                .parameter(parameterBuilder().name("name").required(true)
                    .description("PayOrderRecord name").in(ParameterIn.PATH))
                .response(responseBuilder().implementation(PayOrderRecord.class)))
            .PUT("/payorderrecords/{name}/cancel", request -> {
                // Cancel uses PUT on a cancel sub-path and, like delete, depends only on the name
                // from the path.
                final var name = request.pathVariable("name");
                return recordService.cancel(name).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
            }, builder -> builder.operationId("CancelV1alpha1PayOrderRecord")
                .tag(tag)
                .description("Cancel V1alpha1 PayOrderRecord")
                .parameter(parameterBuilder().name("name").required(true)
                    .description("PayOrderRecord name").in(ParameterIn.PATH))
                .response(responseBuilder().implementation(PayOrderRecord.class)))
            .build();
    }

    /**
     * Group and version under which these console routes are registered; it matches the prefix
     * used in the tag.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    /**
     * Inner, non-static class, so it can only be created through an endpoint instance; the getters
     * below read the queryParams map inherited from Halo's query list request.
     */
    public class PayOrderRecordQuery extends IListRequest.QueryListRequest {
        /**
         * Kept because sort is resolved from the whole exchange rather than from queryParams.
         */
        private final ServerWebExchange exchange;
        /**
         * Owner filter; it stays null under the one-argument constructor, which is the one the
         * search route calls, so no owner check applies there.
         */
        private String username;

        public PayOrderRecordQuery(ServerRequest request) {
            super(request.queryParams());
            exchange = request.exchange();
        }

        /**
         * Variant that also limits results to records whose spec owner equals the given username.
         */
        public PayOrderRecordQuery(ServerRequest request, String username) {
            super(request.queryParams());
            exchange = request.exchange();
            this.username = username;
        }


        /**
         * Converts the first status parameter to the enum with Spring's shared conversion service;
         * an absent parameter gives null, which turns the status filter off, and a value naming no
         * constant makes the conversion throw.
         */
        @Schema(name = "status")
        public PayOrderRecord.Status getStatus() {
            return ApplicationConversionService.getSharedInstance()
                    .convert(queryParams.getFirst("status"), PayOrderRecord.Status.class);
        }

        /**
         * The annotation only documents the sort parameter; Halo's default SortResolver does the
         * parsing, e.g. sort=creationTimestamp,desc.
         */
        @ArraySchema(uniqueItems = true,
            arraySchema = @Schema(
                name = "sort",
                description = "Sort property and direction of the list result. Supported fields: "
                    + "creationTimestamp"),
            schema = @Schema(
                description = "like field,asc or field,desc",
                implementation = String.class,
                example = "creationTimestamp,desc"))
        public Sort getSort() {
            return SortResolver.defaultInstance.resolve(exchange);
        }

        /**
         * Status is read once when the predicate is built, not once per record.
         */
        public Predicate<PayOrderRecord> toPredicate() {
            PayOrderRecord.Status status = getStatus();
            Predicate<PayOrderRecord> p = record -> {
                // A record passes only if it meets every filter that is set; null or blank filters
                // are skipped, so with neither set every record passes.
                if (status != null && !status.equals(record.getSpec().getStatus())) {
                    return false;
                }
                if(StringUtils.hasText(username) && !username.equals(record.getSpec().getOwner())){
                    return false;
                }
                return true;
            };
            return p;
        }

        public Comparator<PayOrderRecord> toComparator() {
            Sort sort = getSort();
            // Only the creationTimestamp property is honored here; orders on other fields are
            // ignored.
            Sort.Order ctOrder = sort.getOrderFor("creationTimestamp");
            List<Comparator<PayOrderRecord>> comparators = new ArrayList<>();
            if (ctOrder != null) {
                Comparator<PayOrderRecord> comparator =
                    Comparator.comparing(payOrderRecord -> payOrderRecord.getMetadata().getCreationTimestamp());
                // Example: sort=creationTimestamp,desc is descending, so the ascending timestamp
                // comparator is reversed; asc or no direction leaves it ascending.
                if (ctOrder.isDescending()) {
                    comparator = comparator.reversed();
                }
                comparators.add(comparator);
            }
            // Always appended, so when no creationTimestamp sort is given these two decide the
            // order alone and otherwise only break ties.
            comparators.add(Comparators.compareCreationTimestamp(false));
            comparators.add(Comparators.compareName(true));
            // The list always holds two or three comparators, chained left to right by
            // thenComparing, so the orElse(null) fallback is never reached.
            return comparators.stream()
                .reduce(Comparator::thenComparing)
                .orElse(null);
        }
    }
}
