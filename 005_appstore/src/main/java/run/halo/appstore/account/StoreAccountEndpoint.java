/*
 * Serves three HTTP routes for reading, setting and removing the Store account token. Each handler
 * delegates to StoreAccountService and wraps its result in a response. GET and PUT return a
 * StoreAccountResponse as JSON, and DELETE returns 204 once the deletion completes. The builder
 * callbacks attach operation ids, a shared tag and request and response types, which springdoc
 * uses to build the OpenAPI description.
 */
package run.halo.appstore.account;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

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
public class StoreAccountEndpoint implements CustomEndpoint {

    private final StoreAccountService accountService;

    public StoreAccountEndpoint(StoreAccountService accountService) {
        this.accountService = accountService;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag is the string form of groupVersion() followed by "/StoreAccount", so all three
        // operations are grouped under one tag.
        var tag = groupVersion() + "/StoreAccount";
        return SpringdocRouteBuilder.route()
            .GET("/accounts/-", this::getCurrentAccount, builder -> builder
                .operationId("GetCurrentStoreAccount")
                .tag(tag)
                .description("Get the current Store account binding status.")
                .response(responseBuilder()
                    .implementation(StoreAccountResponse.class)))
            .PUT("/accounts/-/token", this::setToken, builder -> builder
                .operationId("SetCurrentStoreAccountToken")
                .tag(tag)
                .description("Validate and store the current Store account token.")
                .requestBody(requestBodyBuilder().implementation(TokenRequest.class))
                .response(responseBuilder()
                    .implementation(StoreAccountResponse.class)))
            .DELETE("/accounts/-/token", this::deleteToken, builder -> builder
                .operationId("DeleteCurrentStoreAccountToken")
                .tag(tag)
                .description("Remove the locally stored Store account token.")
                .response(responseBuilder().responseCode("204")))
            .build();
    }

    /**
     * Errors from the service propagate unchanged, and only a successful result becomes a 200 JSON
     * response.
     */
    private Mono<ServerResponse> getCurrentAccount(ServerRequest request) {
        return accountService.getCurrentAccount()
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * A request with no body becomes an empty Mono, which is turned into a 400 error. A body is
     * passed on to the service, and its validation, credential or conflict errors reach the caller
     * as they are.
     */
    private Mono<ServerResponse> setToken(ServerRequest request) {
        return request.bodyToMono(TokenRequest.class)
            .switchIfEmpty(Mono.error(AppStoreExceptions.badRequest(
                "Request body is required.",
                "problemDetail.appstore.request.body.required"
            )))
            .flatMap(body -> accountService.setToken(body.token()))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * then waits for the deletion to finish and ignores its value before building the empty 204
     * response. A failed deletion propagates instead.
     */
    private Mono<ServerResponse> deleteToken(ServerRequest request) {
        return accountService.deleteToken()
            .then(ServerResponse.noContent().build());
    }

    @Override
    public GroupVersion groupVersion() {
        // The API version is a fixed string, and the same parsed value also prefixes the OpenAPI
        // tag.
        return GroupVersion.parseAPIVersion("console.api.appstore.halo.run/v1alpha1");
    }

    /**
     * JSON request body with a single token field. If the field is absent, token is null, and the
     * service rejects it as invalid input.
     */
    record TokenRequest(String token) {
    }
}
