/*
 * Exposes console HTTP routes to list, fetch, create, update and delete payment provider settings,
 * each delegating to PayProviderSettingService and returning the service's result with status 200.
 * Create and update read a PayProviderSetting JSON body and pass it on, while get and delete take
 * the metadata name from the path. Listing builds the inner PayProviderSettingQuery, which turns
 * the provider query parameter into a filter predicate and the sort parameter into a comparator.
 * Every route pairs its handler with springdoc metadata, so the OpenAPI description comes from the
 * same registration.
 */
package run.halo.post.resrict.read.starter.endpoint.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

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
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;
import run.halo.post.resrict.read.starter.service.PayProviderSettingService;

/**
 * 该接口用于管理三方付款服务
 *
 */
@Component
@RequiredArgsConstructor
public class PayProviderSettingConsoleEndpoint implements CustomEndpoint {

    /**
     * OpenAPI tag grouping all five operations in the generated docs.
     */
    private final String tag = "console.post.restrict.halo.run/v1alpha1/PayProviderSetting";

    private final PayProviderSettingService settingService;

    /**
     * The five routes share one base path and differ only by HTTP method and by whether a name
     * segment follows, e.g. GET with a name fetches one setting and GET without a name lists them.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Create and update read the setting from the request body with bodyToMono; an empty body
        // yields an empty Mono, so the service method is skipped and no response value is
        // produced.
        return SpringdocRouteBuilder.route()
            .GET("/payprovidersettings", request -> {
                // A new query per request, bound to this request's parameters and exchange.
                final var query = new PayProviderSettingQuery(request);
                return settingService.search(query).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
            }, builder -> builder.operationId("SearchV1alpha1PayProviderSetting")
                .tag(tag)
                .description("Search v1alpha1 PayProviderSetting")
                .parameter(parameterBuilder().implementation(PayProviderSettingQuery.class))
                .response(responseBuilder().implementation(ListResult.generateGenericClass(PayProviderSetting.class))))
            .GET("/payprovidersettings/{name}", request -> {
                final var name = request.pathVariable("name");
                // Whatever the service emits for this name is written as the body; if it emits
                // nothing, flatMap produces no response value.
                return settingService.get(name).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
            }, builder -> builder.operationId("GetV1alpha1PayProviderSetting")
                .tag(tag)
                .description("Get v1alpha1 PayProviderSetting")
                .parameter(parameterBuilder().in(ParameterIn.PATH).name("name").required(true)
                    .description("Setting metadata name"))
                .response(responseBuilder().implementation(PayProviderSetting.class)))
            .POST("/payprovidersettings", request -> request.bodyToMono(PayProviderSetting.class)
                    .flatMap(settingService::create)
                    .flatMap(resp -> ServerResponse.ok().bodyValue(resp)),
                builder -> builder.operationId("CreateV1alpha1PayProviderSetting")
                    .tag(tag)
                    .description("Create v1alpha1 PayProviderSetting")
                    .requestBody(requestBodyBuilder().implementation(PayProviderSetting.class).required(true))
                    .response(responseBuilder().implementation(PayProviderSetting.class)))
            .PUT("/payprovidersettings", request -> request.bodyToMono(PayProviderSetting.class)
                    .flatMap(settingService::update)
                    .flatMap(resp -> ServerResponse.ok().bodyValue(resp)),
                builder -> builder.operationId("UpdateV1alpha1PayProviderSetting")
                    .tag(tag)
                    .description("Update v1alpha1 PayProviderSetting")
                    .requestBody(requestBodyBuilder().implementation(PayProviderSetting.class).required(true))
                    .response(responseBuilder().implementation(PayProviderSetting.class)))
            .DELETE("/payprovidersettings/{name}", request -> {
                // Delete mirrors get: the name comes from the path and the service result becomes
                // the body.
                final var name = request.pathVariable("name");
                return settingService.delete(name).flatMap(resp -> ServerResponse.ok().bodyValue(resp));
            }, builder -> builder.operationId("DeleteV1alpha1PayProviderSetting")
                .tag(tag)
                .description("Delete v1alpha1 PayProviderSetting")
                .parameter(parameterBuilder().in(ParameterIn.PATH).name("name").required(true)
                    .description("Setting metadata name"))
                .response(responseBuilder().implementation(PayProviderSetting.class)))
            .build();
    }

    /**
     * Same group and version as the other console endpoints here, matching the prefix of the tag.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.post.restrict.halo.run/v1alpha1");
    }

    /**
     * Inner class created once per list request; its inherited queryParams map supplies the
     * provider filter value.
     */
    public class PayProviderSettingQuery extends IListRequest.QueryListRequest {

        /**
         * Needed because SortResolver works on the exchange rather than on the query map.
         */
        private final ServerWebExchange exchange;

        public PayProviderSettingQuery(ServerRequest request) {
            super(request.queryParams());
            this.exchange = request.exchange();
        }

        /**
         * Converts the first provider parameter to the PayProvider enum with Spring's shared
         * conversion service; an absent parameter gives null, and a value naming no constant makes
         * the conversion fail.
         */
        @Schema(name = "provider")
        public PayProvider getProvider() {
            return ApplicationConversionService.getSharedInstance()
                .convert(queryParams.getFirst("provider"), PayProvider.class);
        }

        /**
         * Documentation only; a value such as creationTimestamp,desc is parsed by Halo's default
         * SortResolver.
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
            return SortResolver.defaultInstance.resolve(this.exchange);
        }

        public Predicate<PayProviderSetting> toPredicate() {
            // The provider is resolved once when the predicate is built, and the lambda captures
            // it.
            PayProvider p = getProvider();
            Predicate<PayProviderSetting> all = setting -> {
                // With no provider given every setting passes; otherwise a setting passes only if
                // its spec provider equals the requested constant, so settings of every other
                // provider are dropped.
                if (p != null && !p.equals(setting.getSpec().getProvider())) {
                    return false;
                }
                return true;
            };
            return all;
        }

        /**
         * Orders first by a creationTimestamp direction chosen in the request, if there is one,
         * then by Halo's creation-timestamp and name comparators as tie-breakers.
         */
        public Comparator<PayProviderSetting> toComparator() {
            Sort sort = getSort();
            // getOrderFor returns null when the sort holds no order for creationTimestamp,
            // including when no sort parameter was sent.
            Sort.Order ctOrder = sort.getOrderFor("creationTimestamp");
            List<Comparator<PayProviderSetting>> comparators = new ArrayList<>();
            if (ctOrder != null) {
                Comparator<PayProviderSetting> comparator =
                    Comparator.comparing(record -> record.getMetadata().getCreationTimestamp());
                // A descending request reverses the natural ascending timestamp order; an
                // ascending one keeps it.
                if (ctOrder.isDescending()) {
                    comparator = comparator.reversed();
                }
                comparators.add(comparator);
            }
            // Always added, so these two alone set the order when the request names no
            // creationTimestamp sort.
            comparators.add(Comparators.compareCreationTimestamp(false));
            comparators.add(Comparators.compareName(true));
            // Chains two or three comparators left to right with thenComparing; the list is never
            // empty, so the null fallback does not apply.
            return comparators.stream()
                .reduce(Comparator::thenComparing)
                .orElse(null);
        }

    }

}
