/*
 * Exposes the bound Store account's licenses and usages, plus the local Pro license status, as
 * console routes. Each handler reads its inputs from the request, passes them to
 * StoreLicenseService, and writes the result as JSON with status 200 through ok. Deletion is the
 * exception and answers 204 with no body. Checks for blank values, online mode and a bound account
 * happen inside the service, so the handlers only catch parameters or bodies that are absent. All
 * routes share one OpenAPI tag built from the group version.
 */
package run.halo.appstore.license;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.appstore.problem.AppStoreExceptions;

/**
 * Store-bound license management for the Appstore console.
 */
@Component
public class StoreLicenseEndpoint implements CustomEndpoint {

    private final StoreLicenseService licenseService;

    public StoreLicenseEndpoint(StoreLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag groups all five operations under the group version followed by /StoreLicense.
        String tag = groupVersion() + "/StoreLicense";
        // The "-" path segment stands for the currently bound account, and no account name is ever
        // read from the path.
        return SpringdocRouteBuilder.route()
            .GET("/accounts/-/licenses", this::listLicenses, builder -> builder
                .operationId("ListCurrentStoreAccountLicenses")
                .tag(tag)
                .description("List licenses for the bound Store account.")
                .parameter(parameterBuilder().name("appName").in(ParameterIn.QUERY).required(false)
                    .implementation(String.class))
                .response(responseBuilder().implementationArray(StoreLicense.class)))
            .POST("/accounts/-/trial-licenses", this::createTrial, builder -> builder
                .operationId("CreateCurrentStoreAccountTrialLicense")
                .tag(tag)
                .description("Create a trial license for the bound Store account.")
                .requestBody(requestBodyBuilder().implementation(TrialLicenseRequest.class).required(true))
                .response(responseBuilder().implementation(StoreLicense.class)))
            .GET("/accounts/-/license-usages", this::listUsages, builder -> builder
                .operationId("ListCurrentStoreAccountLicenseUsages")
                .tag(tag)
                .description("List usages for one Store license.")
                .parameter(parameterBuilder().name("licenseName").in(ParameterIn.QUERY).required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementationArray(StoreLicenseUsage.class)))
            .DELETE("/accounts/-/license-usages/{usageName}", this::deleteUsage, builder -> builder
                .operationId("DeleteCurrentStoreAccountLicenseUsage")
                .tag(tag)
                .description("Delete one Store license usage.")
                .parameter(parameterBuilder().name("usageName").in(ParameterIn.PATH).required(true)
                    .implementation(String.class))
                .response(responseBuilder().responseCode("204")))
            .GET("/pro-license/status", this::getProStatus, builder -> builder
                .operationId("GetProLicenseStatus")
                .tag(tag)
                .description("Get sanitized local Halo Pro license status.")
                .response(responseBuilder().implementation(ProLicenseStatus.class)))
            .build();
    }

    private Mono<ServerResponse> listLicenses(ServerRequest request) {
        // An absent appName is passed on as null, so the service receives no app filter.
        return licenseService.listLicenses(request.queryParam("appName").orElse(null))
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> createTrial(ServerRequest request) {
        // A missing body becomes a 400 here, before the service is called; the service separately
        // rejects a body whose appName is blank.
        return request.bodyToMono(TrialLicenseRequest.class)
            .switchIfEmpty(Mono.error(AppStoreExceptions.badRequest("Request body is required.",
                "problemDetail.appstore.request.body.required")))
            .flatMap(licenseService::createTrial)
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> listUsages(ServerRequest request) {
        // orElseThrow throws while the handler is building its Mono instead of returning an error
        // signal. A value that is present but blank passes this check and is rejected later by the
        // service.
        var licenseName = request.queryParam("licenseName")
            .orElseThrow(() -> AppStoreExceptions.badRequest("licenseName is required.",
                "problemDetail.appstore.license.name.required"));
        return licenseService.listUsages(licenseName)
            .flatMap(this::ok);
    }

    private Mono<ServerResponse> deleteUsage(ServerRequest request) {
        // The then call discards the service result and sends the 204 only after the deletion
        // completes; an error from the service means no 204 is sent.
        return licenseService.deleteUsage(request.pathVariable("usageName"))
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getProStatus(ServerRequest request) {
        // No account token is used here; the status comes from the local provider.
        return licenseService.getProStatus()
            .flatMap(this::ok);
    }

    /**
     * Shared by every 200 response; any body, including lists, is written as JSON.
     */
    private Mono<ServerResponse> ok(Object body) {
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(body);
    }

    @Override
    public GroupVersion groupVersion() {
        // Fixed group and version parsed from the console API string; the tag built in endpoint is
        // derived from this value.
        return GroupVersion.parseAPIVersion("console.api.appstore.halo.run/v1alpha1");
    }
}
