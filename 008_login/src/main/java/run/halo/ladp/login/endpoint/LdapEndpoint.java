/*
 * Registers the console HTTP routes, under the console.ldap.halo.run/v1alpha1 group, that manage
 * LdapSource resources and the users tied to them. Each handler reads the name path variable, the
 * request body or a query object built from the request, and passes it to LdapService. It then
 * turns the value the service emits into a 200 OK response with that value as the body. The second
 * lambda on each route only feeds springdoc: it sets the OpenAPI operation id, the shared tag, the
 * parameters and the schemas, and has no effect on request handling. Errors raised by the service
 * flow through the returned Mono to WebFlux's error handling unchanged.
 */
package run.halo.ladp.login.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.ladp.login.entity.query.LdapSourceQuery;
import run.halo.ladp.login.entity.query.UserQuery;
import run.halo.ladp.login.entity.response.UserEntity;
import run.halo.ladp.login.extension.LdapSource;
import run.halo.ladp.login.service.LdapService;

/**
 * The host discovers this CustomEndpoint as a Spring component. Lombok's constructor skips the
 * initialised final tag field, so only the service and client are injected.
 */
@Slf4j
@Component
@AllArgsConstructor
public class LdapEndpoint implements CustomEndpoint {

    /**
     * Common OpenAPI tag that groups every route below in the generated docs; its group/version
     * prefix is the same string groupVersion() parses.
     */
    private final String tag = "console.ldap.halo.run/v1alpha1/LdapSource";

    /**
     * Does all the real work; no handler here touches stored data directly.
     */
    private final LdapService ldapService;

    private final ReactiveExtensionClient client;


    /**
     * Routes are told apart by HTTP method and path segments. For example, PUT /ldapsources/{name}
     * and PUT /ldapsources/{name}/enable differ by the trailing segment, so adding a route whose
     * path collides with an existing one needs care.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/ldapsources", request -> {
                    // The query captures both the query parameters and the exchange, so the
                    // service can filter by keyword and sort by creationTimestamp (see
                    // LdapSourceQuery).
                    LdapSourceQuery query = new LdapSourceQuery(request);
                    return ldapService.search(query)
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                },
                builder -> builder.operationId("SearchV1alpha1LdapSource")
                    .tag(tag)
                    .description("Search LdapSource")
                    .parameter(parameterBuilder()
                        .implementation(LdapSourceQuery.class))
                    .response(responseBuilder().implementation(ListResult.generateGenericClass(LdapSource.class)))
            )
            .GET("/ldapsources/{name}", request -> {
                    // The name comes only from the path; the service decides how a missing
                    // resource is reported.
                    String name = request.pathVariable("name");
                    return ldapService.get(name)
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                },
                builder -> builder.operationId("GetV1alpha1LdapSource")
                    .tag(tag)
                    .description("Get LdapSource")
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("name"))
                    .response(responseBuilder().implementation(LdapSource.class))
            )

            .POST("/ldapsources", request ->
                    request.bodyToMono(LdapSource.class)
                        .flatMap(ldapService::create)
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp)),
                builder -> builder.operationId("CreateV1alpha1LdapSource")
                    .tag(tag)
                    .description("Create LdapSource")
                    .requestBody(requestBodyBuilder().implementation(LdapSource.class))
                    .response(responseBuilder().implementation(LdapSource.class))
            )
            .PUT("/ldapsources/{name}", request -> {
                    // The path name and the body are handed to the service separately, so how a
                    // body whose metadata name differs from the path is treated is decided in
                    // LdapService.update.
                    String name = request.pathVariable("name");
                    return request.bodyToMono(LdapSource.class)
                        .flatMap(ldapSource -> ldapService.update(name, ldapSource))
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                },
                builder -> builder.operationId("UpdateV1alpha1LdapSource")
                    .tag(tag)
                    .description("Update LdapSource")
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("name"))
                    .requestBody(requestBodyBuilder().implementation(LdapSource.class))
                    .response(responseBuilder().implementation(LdapSource.class))
            )
            .DELETE("/ldapsources/{name}", request -> {
                    // The handler reads only the path name and never consumes a body; the result
                    // is whatever ldapService.delete emits.
                    String name = request.pathVariable("name");
                    return ldapService.delete(name)
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                },
                builder -> builder.operationId("DeleteV1alpha1LdapSource")
                    .tag(tag)
                    .description("Delete LdapSource")
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("name"))
                    .requestBody(requestBodyBuilder().implementation(LdapSource.class))
                    .response(responseBuilder().implementation(LdapSource.class))
            )
            .PUT("/ldapsources/{name}/enable", request -> {
                    // Enabling goes through the service by name alone; no body is read, and the
                    // response carries the value the service returns.
                    String name = request.pathVariable("name");
                    return ldapService.enable(name)
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                },
                builder -> builder.operationId("EnableV1alpha1LdapSource")
                    .tag(tag)
                    .description("Enable LdapSource")
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("name"))
                    .response(responseBuilder().implementation(LdapSource.class))
            )
            .PUT("/ldapsources/{name}/disable", request -> {
                    // Mirror of the enable route; it calls disable with the same path name and
                    // returns the service's result as the body.
                    String name = request.pathVariable("name");
                    return ldapService.disable(name)
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                },
                builder -> builder.operationId("DisableV1alpha1LdapSource")
                    .tag(tag)
                    .description("Disable LdapSource")
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("name"))
                    .response(responseBuilder().implementation(LdapSource.class))
            )
            .POST("/ldapsources/{name}/sync", this::sync,
                builder -> builder.operationId("SyncV1alpha1LdapSource")
                    .tag(tag)
                    .description("Sync LdapSource")
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("name"))
                    .response(responseBuilder().implementation(LdapSource.class))
            )
            .GET("/ldapsources/{name}/users", this::listUsers,
                builder -> builder.operationId("SearchV1alpha1Users")
                    .tag(tag)
                    .description("Search LdapSource Users")
                    .parameter(parameterBuilder()
                        .required(true)
                        .in(ParameterIn.PATH)
                        .name("name"))
                    .parameter(parameterBuilder()
                        .implementation(UserQuery.class))
                    .response(responseBuilder().implementation(ListResult.generateGenericClass(UserEntity.class)))
            )
            .DELETE("/ldapsources/{name}/users", request -> {
                    // Only the source name is passed on, so which users are removed is decided
                    // entirely by LdapService.deleteUser.
                    String name = request.pathVariable("name");
                    return ldapService.deleteUser(name)
                        .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
                },
                builder -> builder.operationId("DeleteV1alpha1LdapSourceUser")
                    .tag(tag)
                    .description("Delete LdapSource User")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("name")
                        .required(true)
                    )
                    .response(responseBuilder().implementation(LdapSource.class))
            )

            .build();
    }

    /**
     * Handles GET /ldapsources/{name}/users. UserQuery is built from the request plus the path
     * name, so the user search is scoped to that single source while paging and filter parameters
     * still come from the query string.
     */
    Mono<ServerResponse> listUsers(ServerRequest request) {
        String name = request.pathVariable("name");
        UserQuery query = new UserQuery(request, name);
        return ldapService.searchUsers(query)
            .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
    }

    /**
     * Handles POST /ldapsources/{name}/sync. The response is sent only once the service's Mono
     * emits, so the client waits for whatever sync completes before replying.
     */
    Mono<ServerResponse> sync(ServerRequest request) {
        String name = request.pathVariable("name");
        return ldapService.sync(name)
            .flatMap(resp -> ServerResponse.ok().bodyValue(resp));
    }


    /**
     * The host uses this group/version to place the routes above. It must stay in line with the
     * tag field so the docs and the mounted paths agree.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.ldap.halo.run/v1alpha1");
    }
}
