/*
 * Exposes console routes to search and delete AnswerRecord resources, both passing through to
 * AnswerRecordService. The search route wraps the request in AnswerRecordQuery, which the service
 * receives whole. That query turns the sort parameter into a comparator with a fixed fallback
 * order and supplies a predicate that accepts everything. Delete takes the record's metadata name
 * from the path and answers with whatever the service returns as the body.
 */
package run.halo.post.resrict.read.starter.endpoint.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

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
import run.halo.post.resrict.read.starter.entity.AnswerRecordRes;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.service.AnswerRecordService;

@Component
public class AnswerRecordConsoleEndpoint implements CustomEndpoint{

    private final String tag = "console.post.restrict.halo.run/v1alpha1/AnswerRecord";
    private final AnswerRecordService recordService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {

        return SpringdocRouteBuilder.route()
                .GET("/answerRecords", request ->{
                    // AnswerRecordQuery is a non-static inner class, so this construction binds it
                    // to the current endpoint instance.
                    var query = new AnswerRecordQuery(request);
                    return recordService.search(query)
                            .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                }, builder ->{
                    builder.operationId("SearchV1Alpha1AnswerRecord")
                            .tag(tag)
                            .description("Search V1Alpha1 AnswerRecord")
                            .parameter(Builder.parameterBuilder()
                                    .required(false).implementation(AnswerRecordQuery.class))
                            .response(responseBuilder()
                                    .implementation(ListResult.generateGenericClass(AnswerRecordRes.class)));
                })
                .DELETE("/answerRecords/{name}", request ->{
                    // The path variable is the record's metadata name, as the parameter doc
                    // states.
                    String name = request.pathVariable("name");
                    return recordService.delete(name)
                            .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                }, builder ->{
                    builder.operationId("DeleteV1Alpha1AnswerRecord")
                            .description("Delete V1Alpha1 AnswerRecord")
                            .tag(tag)
                            .parameter(Builder.parameterBuilder().name("name")
                                    .description("record metadata name")
                                    .required(true)
                                    .in(ParameterIn.PATH))
                            .response(responseBuilder().implementation(AnswerRecord.class));
                })
                .build();
    }


    /**
     * <p>ListRequest for AnswerRecord.</p>
     */
    public class AnswerRecordQuery extends IListRequest.QueryListRequest {
        /**
         * The parent receives the raw query parameters for its list settings. The exchange is kept
         * separately because sort resolution works on the whole exchange, not on the parameter
         * map.
         */
        public AnswerRecordQuery(ServerRequest request) {
            super(request.queryParams());
            this.exchange = request.exchange();
        }

        private final ServerWebExchange exchange;

        @ArraySchema(uniqueItems = true,
                arraySchema = @Schema(name = "sort",
                        description = "Sort property and direction of the list result. Supported"
                                + " fields: creationTimestamp"),
                schema = @Schema(
                        description = "like field,asc or field,desc",
                        implementation = String.class,
                        example = "creationTimestamp,desc"))
        public Sort getSort() {
            // Parses sort values such as creationTimestamp,desc from the request. The schema
            // allows several values, each naming a field and direction.
            return SortResolver.defaultInstance.resolve(exchange);
        }

        public Predicate<AnswerRecord> toPredicate() {
            // Accepts every record, so no filtering happens here.
            return record -> true;
        }

        /**
         * Builds one chained comparator: an optional requested creationTimestamp order first, then
         * two fixed fallbacks that break ties. With sort=creationTimestamp,asc the chain has three
         * comparators; with no sort parameter it has only the two fallbacks.
         */
        public Comparator<AnswerRecord> toComparator() {
            var sort = getSort();
            // getOrderFor returns null when the request did not sort by creationTimestamp, and the
            // requested comparator is then skipped.
            var ctOrder = sort.getOrderFor("creationTimestamp");
            List<Comparator<AnswerRecord>> comparators = new ArrayList<>();
            if (ctOrder != null) {
                Comparator<AnswerRecord> comparator = Comparator.comparing(
                        record -> record.getMetadata().getCreationTimestamp());
                // Reversing flips the natural ascending Instant order when the client asked for
                // desc.
                if (ctOrder.isDescending()) {
                    comparator = comparator.reversed();
                }
                comparators.add(comparator);
            }
            // Both fallbacks are always appended, so the list is never empty and reduce always
            // yields a comparator; the orElse(null) branch cannot be reached.
            comparators.add(Comparators.compareCreationTimestamp(false));
            // Name order comes last, so two records with equal timestamps still sort the same way
            // on every call.
            comparators.add(Comparators.compareName(true));
            return comparators.stream()
                    .reduce(Comparator::thenComparing)
                    .orElse(null);
        }
    }

    public AnswerRecordConsoleEndpoint(AnswerRecordService recordService) {
        this.recordService = recordService;
    }
}
