/*
 * Serves read-only store application routes under the console appstore API group. Each route
 * parses its path and query input, passes it to StoreApplicationService and writes the result as a
 * 200 JSON response. endpoint() builds the route table and attaches OpenAPI metadata to each
 * route. The query helpers fill in defaults for absent parameters. For present but malformed
 * values they throw a bad-request exception from invalidQuery, synchronously in the handler, so
 * the service is never called with invalid input. Two release routes share the service: one
 * returns the whole list and one returns a page selected by page and size.
 */
package run.halo.appstore.application;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Locale;
import java.util.function.IntPredicate;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.appstore.problem.AppStoreExceptions;

/**
 * The endpoint holds no state of its own beyond the injected service, so every request is handled
 * independently.
 */
@Component
public class StoreApplicationEndpoint implements CustomEndpoint {

    private final StoreApplicationService applicationService;

    public StoreApplicationEndpoint(StoreApplicationService applicationService) {
        this.applicationService = applicationService;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Every route shares this one OpenAPI tag, built from groupVersion() plus a fixed suffix,
        // so the docs group them together.
        var tag = groupVersion() + "/StoreApplication";
        // The builder lambdas only describe the routes for the API docs and enforce nothing. The
        // defaults and ranges stated in descriptions, such as 1 and 30 for paged releases, must be
        // kept in line with the handlers by hand.
        return SpringdocRouteBuilder.route()
            .GET("/applications", this::listApplications,
                builder -> builder.operationId("ListStoreApplications").tag(tag)
                    .description("List Store applications enriched with local installations.")
                    .parameter(queryParameter("keyword", false, String.class))
                    .parameter(queryParameter("page", false, Integer.class))
                    .parameter(queryParameter("size", false, Integer.class))
                    .parameter(queryParameter("sort", false, ApplicationSort.class))
                    .parameter(queryParameter("type", false, ApplicationType.class))
                    .parameter(queryParameter("priceMode", false, ApplicationPriceMode.class))
                    .parameter(queryParameter("tag", false, String.class))
                    .parameter(queryParameter("onlyInstalled", false, Boolean.class))
                    .response(responseBuilder()
                        .implementation(ApplicationPage.class)))
            .GET("/applications/{appName}", this::getApplication,
                builder -> builder.operationId("GetStoreApplication").tag(tag)
                    .description("Get one Store application enriched with local installations.")
                    .parameter(appNameParameter())
                    .response(responseBuilder()
                        .implementation(ApplicationDetail.class)))
            .GET("/applications/{appName}/releases", this::listReleases,
                builder -> builder.operationId("ListStoreApplicationReleases").tag(tag)
                    .description("List Store application releases without download URLs.")
                    .parameter(appNameParameter())
                    .response(responseBuilder()
                        .implementationArray(ApplicationRelease.class)))
            .GET("/applications/{appName}/releases/{releaseName}", this::getRelease,
                builder -> builder.operationId("GetStoreApplicationRelease").tag(tag)
                    .description("Get one Store application release without download URLs.")
                    .parameter(appNameParameter())
                    .parameter(parameterBuilder().name("releaseName").in(ParameterIn.PATH)
                        .description("Store application release name.").required(true))
                    .response(responseBuilder()
                        .implementation(ApplicationRelease.class)))
            .GET("/applications/{appName}/paged-releases", this::listPagedReleases,
                builder -> builder.operationId("ListPagedStoreApplicationReleases").tag(tag)
                    .description(
                        "List one page of Store application releases without download URLs.")
                    .parameter(appNameParameter())
                    .parameter(queryParameter("page", false, Integer.class)
                        .description("Page number, starting from 1. Defaults to 1."))
                    .parameter(queryParameter("size", false, Integer.class)
                        .description("Page size from 1 to 100. Defaults to 30."))
                    .response(responseBuilder()
                        .implementation(ApplicationReleasePage.class)))
            .GET("/applications/{appName}/repo-stats", this::getRepositoryStats,
                builder -> builder.operationId("GetStoreApplicationRepositoryStats").tag(tag)
                    .description("Get Store application repository statistics.")
                    .parameter(appNameParameter())
                    .response(responseBuilder()
                        .implementation(ApplicationRepositoryStats.class)))
            .GET("/applications/{appName}/download-trends", this::getDownloadTrends,
                builder -> builder.operationId("GetStoreApplicationDownloadTrends").tag(tag)
                    .description("Get Store application download trends.")
                    .parameter(appNameParameter())
                    .response(responseBuilder()
                        .implementation(ApplicationDownloadTrends.class)))
            .GET("/applications/{appName}/purchase-eligibility", this::getPurchaseEligibility,
                builder -> builder.operationId("GetStoreApplicationPurchaseEligibility")
                    .tag(tag)
                    .description("Get read-only Store application purchase eligibility.")
                    .parameter(appNameParameter())
                    .response(responseBuilder()
                        .implementation(PurchaseEligibility.class)))
            .GET("/tags", this::listTags,
                builder -> builder.operationId("ListStoreApplicationTags").tag(tag)
                    .description("List Store application tags.")
                    .response(responseBuilder()
                        .implementationArray(ApplicationTag.class)))
            .build();
    }

    /**
     * Parses and validates every query parameter before the service call. Defaults are page 1,
     * size 12 and sort RECENTLY_UPDATED; type and priceMode stay null when absent. For example,
     * size=0 or size=101 fails the range check and returns a bad request, and
     * sort=recently_updated is accepted because enumQuery upper-cases the value.
     */
    private Mono<ServerResponse> listApplications(ServerRequest request) {
        var page = intQuery(request, "page", 1, value -> value >= 1);
        var size = intQuery(request, "size", 12, value -> value >= 1 && value <= 100);
        var sort = enumQuery(request, "sort", ApplicationSort.class, ApplicationSort.RECENTLY_UPDATED);
        var type = enumQuery(request, "type", ApplicationType.class, null);
        var priceMode = enumQuery(request, "priceMode", ApplicationPriceMode.class, null);
        var onlyInstalled = booleanQuery(request, "onlyInstalled", false);
        // keyword and tag are passed through unvalidated, and become null when absent.
        return applicationService.listApplications(
                request.queryParam("keyword").orElse(null),
                page, size, sort, type, priceMode,
                request.queryParam("tag").orElse(null),
                onlyInstalled)
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> getApplication(ServerRequest request) {
        return applicationService.getApplication(request.pathVariable("appName"))
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> listReleases(ServerRequest request) {
        return applicationService.listReleases(request.pathVariable("appName"))
            .flatMap(this::ok);
    }

    /**
     * Both path variables are passed as-is; the endpoint does not check that the release belongs
     * to the application.
     */
    private Mono<ServerResponse> getRelease(ServerRequest request) {
        return applicationService.getRelease(request.pathVariable("appName"),
                request.pathVariable("releaseName"))
            .flatMap(this::ok);
    }

    /**
     * Uses the same page and size rules as listApplications, but the default size is 30 rather
     * than 12, matching the description in the route table.
     */
    private Mono<ServerResponse> listPagedReleases(ServerRequest request) {
        var page = intQuery(request, "page", 1, value -> value >= 1);
        var size = intQuery(request, "size", 30, value -> value >= 1 && value <= 100);
        return applicationService.listReleases(
                request.pathVariable("appName"), page, size)
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> getRepositoryStats(ServerRequest request) {
        return applicationService.getRepositoryStats(request.pathVariable("appName"))
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> getDownloadTrends(ServerRequest request) {
        return applicationService.getDownloadTrends(request.pathVariable("appName"))
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> getPurchaseEligibility(ServerRequest request) {
        return applicationService.getPurchaseEligibility(request.pathVariable("appName"))
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> listTags(ServerRequest request) {
        return applicationService.listTags()
            .flatMap(this::ok);
    }

    /**
     * Serializes any body as JSON with status 200. Errors and empty results from the service Mono
     * pass through unchanged, because flatMap does not run on them.
     */
    private Mono<ServerResponse> ok(Object body) {
        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(body);
    }

    /**
     * Returns defaultValue only when the parameter is absent. Otherwise the value must parse as an
     * int and pass the validator. For example, "abc", "" or a value past int range make parseInt
     * throw NumberFormatException, which becomes a bad request, and "0" for page parses but fails
     * value >= 1. The exception thrown for a failed validator is not a NumberFormatException, so
     * the catch below does not intercept it and it propagates directly.
     */
    private int intQuery(ServerRequest request, String name, int defaultValue,
        IntPredicate validator) {
        var raw = request.queryParam(name).orElse(null);
        if (raw == null) {
            return defaultValue;
        }
        try {
            var value = Integer.parseInt(raw);
            if (!validator.test(value)) {
                throw invalidQuery(name);
            }
            return value;
        } catch (NumberFormatException error) {
            throw invalidQuery(name);
        }
    }

    /**
     * Only "true" or "false" in any case is accepted. The check is needed because
     * Boolean.parseBoolean would silently turn values like "1" or "yes" into false instead of
     * rejecting them.
     */
    private boolean booleanQuery(ServerRequest request, String name, boolean defaultValue) {
        var raw = request.queryParam(name).orElse(null);
        if (raw == null) {
            return defaultValue;
        }
        if (!"true".equalsIgnoreCase(raw) && !"false".equalsIgnoreCase(raw)) {
            throw invalidQuery(name);
        }
        return Boolean.parseBoolean(raw);
    }

    /**
     * Upper-cases with Locale.ROOT so the mapping to constant names does not depend on the
     * server's default locale. An unknown or empty value makes Enum.valueOf throw
     * IllegalArgumentException, which becomes a bad request thrown out of Optional.map. The
     * default, which may be null, is used only when the parameter is missing.
     */
    @Nullable
    private <E extends Enum<E>> E enumQuery(ServerRequest request, String name, Class<E> type,
        @Nullable E defaultValue) {
        return request.queryParam(name)
            .map(value -> {
                try {
                    return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException error) {
                    throw invalidQuery(name);
                }
            })
            .orElse(defaultValue);
    }

    /**
     * Passes a readable message, a problem-detail message key and the parameter name as the
     * argument for that key, so every invalid query parameter produces the same kind of error.
     */
    private ServerWebInputException invalidQuery(String name) {
        return AppStoreExceptions.badRequest(
            "Invalid " + name + " query parameter.",
            "problemDetail.appstore.query.invalid",
            name);
    }

    /**
     * Shared doc description of the required appName path segment used by every per-application
     * route.
     */
    private org.springdoc.core.fn.builders.parameter.Builder appNameParameter() {
        return parameterBuilder().name("appName").in(ParameterIn.PATH)
            .description("Store application name.").required(true);
    }

    /**
     * The required flag and type only affect the generated docs. Parsing and validation happen in
     * the query helpers.
     */
    private org.springdoc.core.fn.builders.parameter.Builder queryParameter(
        String name, boolean required, Class<?> type) {
        return parameterBuilder().name(name).in(ParameterIn.QUERY)
            .required(required).implementation(type);
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.appstore.halo.run/v1alpha1");
    }
}
