/*
 * Exposes console HTTP routes to search and delete scan-code records through
 * ScanCodeRecordService, writing the service's result as a 200 response body. Search builds the
 * inner ScanCodeRecordQuery, which reads status and sort from the request and supplies a
 * case-insensitive status filter and a comparator. Delete takes the record name from the path.
 * Springdoc metadata is registered alongside each handler to describe the operations in OpenAPI.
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
import run.halo.post.resrict.read.starter.entity.QrRecordRes;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;
import run.halo.post.resrict.read.starter.service.ScanCodeRecordService;

/**
 * 扫码记录信息
 */
@Component
@RequiredArgsConstructor
public class ScanCodeRecordConsoleEndpoint implements CustomEndpoint {
    /**
     * OpenAPI tag grouping both operations in the generated docs.
     */
    private final String tag = "console.post.restrict.halo.run/v1alpha1/PostScanCodeRecord";

    private final ScanCodeRecordService recordService;
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Paths use the camel-cased segment scanCodeRecords, and Spring matches path patterns
        // case-sensitively, so clients must send that exact case.
        return SpringdocRouteBuilder.route()
                .GET("/scanCodeRecords", request ->{
                    // A new query per request, bound to this request's exchange and parameters.
                    final var query = new ScanCodeRecordQuery(request);
                    return recordService.search(query)
                            .flatMap(resp-> ServerResponse.ok().bodyValue(resp));
                }, builder -> builder.operationId("SearchV1Alpha1ScanCodeRecord")
                        .tag(tag)
                        .description("Search V1Alpha1 ScanCodeRecord")
                        .parameter(parameterBuilder().required(false).implementation(ScanCodeRecordQuery.class))
                        .response(responseBuilder().implementation(ListResult.generateGenericClass(QrRecordRes.class)))
                )
                .DELETE("/scanCodeRecords/{name}",request -> {
                            // The record name is taken from the path and passed to the service
                            // unchanged; its result becomes the response body.
                            final var name = request.pathVariable("name");
                            return recordService.delete(name)
                                    .flatMap(resp-> ServerResponse.ok().bodyValue(resp));
                        }
                        ,builder -> builder.operationId("DeleteV1Alpha1ScanCodeRecord")
                                .tag(tag)
                                .description("Delete V1Alpha1 ScanCodeRecord")
                                .parameter(parameterBuilder().required(true).in(ParameterIn.PATH).name("name").description("record metadata name"))
                                .response(responseBuilder().implementation(ScanCodeRecord.class))

                )
                .build();
    }

    /**
     * Same console group and version as the other endpoints in this package.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }


    /**
     * Inner class holding one request's query parameters and exchange; both the status filter and
     * the ordering are derived from it.
     */
    public class ScanCodeRecordQuery extends IListRequest.QueryListRequest {
        /**
         * Held for the SortResolver, which reads the sort from the exchange.
         */
        private final ServerWebExchange exchange;

        public ScanCodeRecordQuery(ServerRequest request) {
            super(request.queryParams());
            this.exchange = request.exchange();
        }




        /**
         * Documents the sort parameter only; Halo's default SortResolver does the parsing, e.g.
         * creationTimestamp,desc.
         */
        @ArraySchema(uniqueItems = true,
                arraySchema = @Schema(
                        name = "sort",
                        description = "Sort property and direction of the list result. Supported"
                                + " fields: "
                                + "creationTimestamp"),
                schema = @Schema(
                        description = "like field,asc or field,desc",
                        implementation = String.class,
                        example = "creationTimestamp,desc"))
        public Sort getSort() {
            return SortResolver.defaultInstance.resolve(this.exchange);
        }

        /**
         * Returns the raw first status parameter without enum conversion, so an unknown value
         * matches no record instead of failing.
         */
        @Schema(name = "status")
        public String getStatus(){
            return queryParams.getFirst("status");
        }


        public Predicate<ScanCodeRecord> toPredicate(){
            Predicate<ScanCodeRecord> statusPredicate = record ->{
               // Status is read again from the query map for every record tested, not captured
               // once.
               String status = getStatus();

               // A null or blank status turns the filter off, so every record passes.
               if(!StringUtils.hasText(status)){
                   return true;
               }
               // Compared to the enum constant's name ignoring case, so a lower-case parameter
               // matches a constant declared in upper case.
               return status.equalsIgnoreCase(record.getSpec().getStatus().name());
            };
            return statusPredicate;
        }

        /**
         * Orders by the request's creationTimestamp direction if one is given, then by Halo's
         * creation-timestamp and name comparators to break ties.
         */
        public Comparator<ScanCodeRecord> toComparator() {
            Sort sort = getSort();
            // Null when the request's sort names no creationTimestamp order, including when sort
            // is absent.
            Sort.Order ctOrder = sort.getOrderFor("creationTimestamp");
            List<Comparator<ScanCodeRecord>> comparators = new ArrayList<>();
            if(ctOrder != null){
                Comparator<ScanCodeRecord> comparator =
                        Comparator.comparing(record -> record.getMetadata().getCreationTimestamp());
                // For creationTimestamp,desc the ascending timestamp comparator is reversed; asc
                // leaves it as is.
                if (ctOrder.isDescending()) {
                    comparator = comparator.reversed();
                }
                comparators.add(comparator);
            }
            // Always appended, so they make up the whole ordering when no creationTimestamp sort
            // is given.
            comparators.add(Comparators.compareCreationTimestamp(false));
            comparators.add(Comparators.compareName(true));
            // Two or three comparators are chained in list order; the list is never empty, so
            // orElse(null) never applies.
            return comparators.stream()
                    .reduce(Comparator::thenComparing).orElse(null);
        }
    }
}
