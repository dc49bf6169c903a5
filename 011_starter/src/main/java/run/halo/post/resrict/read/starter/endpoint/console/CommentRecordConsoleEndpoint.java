/*
 * Exposes console routes to search and delete CommentRecord resources through
 * CommentRecordService. Search builds a CommentRecordQuery from the request and passes it to the
 * service. The query maps the sort parameter onto a comparator over each record's spec creation
 * instant and adds fixed fallbacks. Delete reads the record's metadata name from the path and
 * returns the service's result as the body.
 */
package run.halo.post.resrict.read.starter.endpoint.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springdoc.core.fn.builders.parameter.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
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
import run.halo.post.resrict.read.starter.entity.CommentRecordRes;
import run.halo.post.resrict.read.starter.extension.CommentRecord;
import run.halo.post.resrict.read.starter.service.CommentRecordService;

@Component
public class CommentRecordConsoleEndpoint implements CustomEndpoint{

    private final String tag = "console.post.restrict.halo.run/v1alpha1/CommentRecord";
    private final CommentRecordService recordService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
                .GET("/commentrecords", request ->{
                    // CommentRecordQuery is a non-static inner class, so it is created against
                    // this endpoint instance.
                    var query = new CommentRecordQuery(request);
                    return recordService.search(query)
                            .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                }, builder ->{
                    builder.operationId("SearchV1Alpha1CommentRecord")
                            .tag(tag)
                            .description("Search V1Alpha1 CommentRecord")
                            .parameter(Builder.parameterBuilder()
                                    .required(false).implementation(CommentRecordQuery.class))
                            .response(responseBuilder()
                                    .implementation(ListResult.generateGenericClass(CommentRecordRes.class)));
                })
                .DELETE("/commentrecords/{name}", request ->{
                    // The path variable is the record's metadata name, as declared in the
                    // parameter doc below.
                    String name = request.pathVariable("name");
                    System.out.println("**********name:" +name);
                    return recordService.delete(name).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                }, builder ->{
                    builder.operationId("DeleteV1Alpha1CommentRecord")
                            .tag(tag)
                            .description("Delete V1Alpha1 CommentRecord")
                            .parameter(Builder.parameterBuilder().in(ParameterIn.PATH)
                                    .name("name").description("record metadata name")
                                    .required(true))
                            .response(responseBuilder().implementation(CommentRecord.class));
                })
                .build();
    }


    /**
     * <p>ListRequest for CommentRecord.</p>
     */
    public class CommentRecordQuery extends IListRequest.QueryListRequest {
        /**
         * Query parameters go to the parent for its list settings. The exchange is kept because
         * SortResolver reads from the exchange rather than from the parameter map.
         */
        public CommentRecordQuery(ServerRequest request) {
            super(request.queryParams());
            this.exchange = request.exchange();
        }

        private final ServerWebExchange exchange;

        @ArraySchema(uniqueItems = true,
                arraySchema = @Schema(
                        name = "sort",
                        description = "Sort property and direction of the list result. Supported"
                                + " fields: creationTimestamp"),
                schema = @Schema(
                        description = "like field,asc or field,desc",
                        implementation = String.class,
                        example = "creationTimestamp,desc"))
        public Sort getSort() {
            // Turns sort values like creationTimestamp,desc in the request into a Sort; no sort
            // parameter gives a Sort without orders.
            return SortResolver.defaultInstance.resolve(exchange);
        }

        /**
         * Chains an optional requested order with two fixed fallbacks. For
         * sort=creationTimestamp,desc the chain is: createInstant descending, then the
         * creation-timestamp fallback, then name. Without the parameter, only the last two apply.
         */
        public Comparator<CommentRecord> toComparator() {
            var sort = getSort();
            // A null result means creationTimestamp was not requested, so only the fallbacks are
            // used.
            var ctOrder = sort.getOrderFor("creationTimestamp");
            List<Comparator<CommentRecord>> comparators = new ArrayList<>();
            if (ctOrder != null) {
                // The requested key is spec createInstant, not metadata creationTimestamp, so the
                // requested order and the fallback can disagree when the two times differ. Every
                // record's createInstant must be non-null when this sort is requested, since
                // comparing does no null handling.
                Comparator<CommentRecord> comparator = Comparator.comparing(
                        record -> record.getSpec().getCreateInstant()
                );
                if (ctOrder.isDescending()) {
                    comparator = comparator.reversed();
                }
                comparators.add(comparator);
            }
            // These two are always added, so reduce never sees an empty list and orElse(null) is
            // never taken.
            comparators.add(Comparators.compareCreationTimestamp(false));
            comparators.add(Comparators.compareName(true));
            return comparators.stream()
                    .reduce(Comparator::thenComparing)
                    .orElse(null);
        }
    }

    public CommentRecordConsoleEndpoint(CommentRecordService recordService) {
        this.recordService = recordService;
    }
}
