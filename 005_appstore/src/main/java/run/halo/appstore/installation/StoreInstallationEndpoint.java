/*
 * Exposes two console API routes that delegate to StoreInstallationService and answer with JSON. A
 * POST to /installation-targets reads an InstallationTargetPreparationRequest and returns the
 * service's preparation outcome. A POST to /applications/{appName}/installations/finalize reads an
 * InstallationFinalizeRequest and passes it to the service's finalize step together with the
 * appName path segment. Each handler turns a missing body into a bad-request error before the
 * service is called, and wraps a successful result in a 200 JSON response.
 */
package run.halo.appstore.installation;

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

@Component
public class StoreInstallationEndpoint implements CustomEndpoint {

    private final StoreInstallationService installationService;

    public StoreInstallationEndpoint(StoreInstallationService installationService) {
        this.installationService = installationService;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The OpenAPI tag is the group version string followed by "/StoreInstallation", so both
        // routes are grouped under one tag in the generated docs.
        var tag = groupVersion() + "/StoreInstallation";
        // Declaring the routes with springdoc's builder lets each handler carry its operation id,
        // request body type and response type for the generated API documentation.
        return SpringdocRouteBuilder.route()
                .POST("/installation-targets", this::prepare, builder -> builder
                        .operationId("PrepareApplicationInstallationTarget")
                        .tag(tag)
                        .description("Prepare one ephemeral Store installation target.")
                        .requestBody(requestBodyBuilder()
                                .implementation(InstallationTargetPreparationRequest.class)
                                .required(true))
                        .response(responseBuilder()
                                .implementation(InstallationTargetPreparationOutcome.class)))
                .POST("/applications/{appName}/installations/finalize",
                        this::finalizeInstallation, builder -> builder
                        .operationId("FinalizeStoreApplicationInstallation")
                        .tag(tag)
                        .description("Verify and bind a completed local installation.")
                        .parameter(appNameParameter())
                        .requestBody(requestBodyBuilder()
                                .implementation(InstallationFinalizeRequest.class)
                                .required(true))
                        .response(responseBuilder()
                                .implementation(InstallationFinalizeResult.class)))
                .build();
    }

    /**
     * An empty body becomes a bad-request error here, so the service's prepare method is only
     * reached with a deserialized request.
     */
    private Mono<ServerResponse> prepare(ServerRequest request) {
        return request.bodyToMono(InstallationTargetPreparationRequest.class)
                .switchIfEmpty(Mono.error(AppStoreExceptions.badRequest(
                        "Request body is required.",
                        "problemDetail.appstore.request.body.required")))
                .flatMap(installationService::prepare)
                .flatMap(this::ok);
    }

    /**
     * The appName comes from the URL path, not the body, and is passed to the service next to the
     * body. An empty body fails the same way as in prepare.
     */
    private Mono<ServerResponse> finalizeInstallation(ServerRequest request) {
        return request.bodyToMono(InstallationFinalizeRequest.class)
                .switchIfEmpty(Mono.error(AppStoreExceptions.badRequest(
                        "Request body is required.",
                        "problemDetail.appstore.request.body.required")))
                .flatMap(body -> installationService.finalizeInstallation(
                        request.pathVariable("appName"), body))
                .flatMap(this::ok);
    }

    /**
     * Both routes answer 200 with a JSON body on success. Errors from the service travel as error
     * signals and never reach this method.
     */
    private Mono<ServerResponse> ok(Object body) {
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON).bodyValue(body);
    }

    /**
     * Documents the appName path parameter, which only the finalize route uses. The prepare route
     * has no path variables.
     */
    private org.springdoc.core.fn.builders.parameter.Builder appNameParameter() {
        return parameterBuilder()
                .name("appName")
                .in(ParameterIn.PATH)
                .description("Store application name.")
                .required(true);
    }

    /**
     * This group version is also used to build the documentation tag for both routes.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.appstore.halo.run/v1alpha1");
    }
}
