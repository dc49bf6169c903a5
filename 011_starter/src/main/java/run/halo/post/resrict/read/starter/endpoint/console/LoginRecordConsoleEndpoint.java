/*
 * Exposes console routes to search and delete LoginRecord resources, both handled by
 * LoginRecordService. Search wraps the request in LoginRecordQuery, which carries the query
 * parameters plus a comparator built from the sort parameter. Delete passes the metadata name from
 * the path to the service and returns its result as the body.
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
import run.halo.post.resrict.read.starter.entity.LoginRecordRes;
import run.halo.post.resrict.read.starter.extension.LoginRecord;
import run.halo.post.resrict.read.starter.service.LoginRecordService;

@Component
public class LoginRecordConsoleEndpoint implements CustomEndpoint{

    private final String tag = "console.post.restrict.halo.run/v1alpha1/PostLoginRecord";
    private final LoginRecordService recordService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {

        return SpringdocRouteBuilder.route()
                .GET("/loginrecords", request ->{
                    // LoginRecordQuery is a non-static inner class, so it must be created from an
                    // endpoint instance, as here.
                    var query = new LoginRecordQuery(request);
                    return recordService.search(query)
                            .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                }, builder ->{
                    builder.operationId("SearchV1Alpha1LoginRecord")
                            .tag(tag)
                            .description("Search V1Alpha1 LoginRecord")
                            .parameter(Builder.parameterBuilder()
                                    .required(false).implementation(LoginRecordQuery.class))
                            .response(responseBuilder()
                                    .implementation(ListResult.generateGenericClass(LoginRecordRes.class)));
                })
                .DELETE("/loginrecords/{name}", request ->{
                    // The name is the record's metadata name, per the route's parameter doc.
                    String name = request.pathVariable("name");
                    return recordService.delete(name).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                }, builder ->{
                    builder.operationId("DeleteV1Alpha1LoginRecord")
                            .tag(tag)
                            .description("Delete V1Alpha1 LoginRecord")
                            .parameter(Builder.parameterBuilder().required(true).name("name")
                                    .in(ParameterIn.PATH).description("record metadata name"))
                            .response(responseBuilder().implementation(LoginRecord.class));
                })
                .build();
    }


    /**
     * <p>ListRequest for LoginRecord.</p>
     */
    public class LoginRecordQuery extends IListRequest.QueryListRequest {
        private final ServerWebExchange exchange;
        /**
         * The query map goes to the parent; the exchange is stored for getSort, which resolves
         * sort values from the exchange.
         */
        public LoginRecordQuery(ServerRequest request) {
            super(request.queryParams());
            this.exchange = request.exchange();
        }

        @ArraySchema(uniqueItems = true,
                arraySchema = @Schema(name = "sort",
                        description = "Sort property and direction of the list result. Supported"
                                + " fields: creationTimestamp"),
                schema = @Schema(
                        description = "like field,asc or field,desc",
                        implementation = String.class,
                        example = "creationTimestamp,desc"))
        public Sort getSort() {
            // Reads sort values such as creationTimestamp,desc; absent values give a Sort with no
            // orders.
            return SortResolver.defaultInstance.resolve(exchange);
        }

        /**
         * Chains an optional requested creationTimestamp order with two fixed tie-breaking
         * fallbacks. With sort=creationTimestamp,asc the requested order leads the chain; with no
         * sort only the fallbacks remain.
         */
        public Comparator<LoginRecord> toComparator() {
            var sort = getSort();
            // Null here means the request did not ask for creationTimestamp, so no requested
            // comparator is added.
            var ctOrder = sort.getOrderFor("creationTimestamp");
            List<Comparator<LoginRecord>> comparators = new ArrayList<>();
            if (ctOrder != null) {
                Comparator<LoginRecord> comparator = Comparator.comparing(
                        record -> record.getMetadata().getCreationTimestamp()
                );
                // Reversal turns the ascending Instant comparison into descending for a desc
                // request.
                if (ctOrder.isDescending()) {
                    comparator = comparator.reversed();
                }
                comparators.add(comparator);
            }
            // The two fallbacks are appended unconditionally, so the reduced Optional is never
            // empty and orElse(null) is never used.
            comparators.add(Comparators.compareCreationTimestamp(false));
            comparators.add(Comparators.compareName(true));
            return comparators.stream()
                    .reduce(Comparator::thenComparing)
                    .orElse(null);
        }
    }

    public LoginRecordConsoleEndpoint(LoginRecordService recordService) {
        this.recordService = recordService;
    }
}
