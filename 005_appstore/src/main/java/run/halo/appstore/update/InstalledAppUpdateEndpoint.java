/*
 * Exposes three read-only GET routes under the console app store API group. One lists installed
 * Store-bound applications, one returns the update state for a single application, and one returns
 * presentation details for a specific expected latest version. Handlers parse the kind path
 * segment case-insensitively, delegate to the update or inventory service, and write the single
 * emitted value as JSON. Bad input is thrown as a bad-request problem. Service errors, such as
 * not-found for an unknown application, pass through unchanged in the reactive stream.
 */
package run.halo.appstore.update;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Locale;

import org.springdoc.core.fn.builders.parameter.Builder;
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
public class InstalledAppUpdateEndpoint implements CustomEndpoint {

    private final InstalledAppUpdateService updateService;

    private final InstalledApplicationInventoryService inventoryService;

    public InstalledAppUpdateEndpoint(
        InstalledAppUpdateService updateService,
        InstalledApplicationInventoryService inventoryService
    ) {
        this.updateService = updateService;
        this.inventoryService = inventoryService;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The group version string prefixes the OpenAPI tag, so every route here is grouped under
        // one tag for this API version.
        String tag = groupVersion() + "/InstalledAppUpdate";
        return SpringdocRouteBuilder.route()
            .GET(
                "/installed-apps",
                this::listInstalledApplications,
                builder -> builder.operationId("ListInstalledApplications")
                    .tag(tag)
                    .description(
                        "List local Store-bound applications with Store enrichment.")
                    .response(responseBuilder()
                        .implementation(InstalledApplicationList.class))
            )
            .GET(
                "/installed-apps/{kind}/{name}/update",
                this::getUpdate,
                builder -> builder.operationId("GetInstalledAppUpdate")
                    .tag(tag)
                    .description(
                        "Get the update state for one installed Store application.")
                    .parameter(pathParameter(
                        "kind", "Installed application kind."
                    ))
                    .parameter(pathParameter(
                        "name", "Installed application name."
                    ))
                    .response(responseBuilder()
                        .implementation(InstalledAppUpdate.class))
            )
            .GET(
                "/installed-apps/{kind}/{name}/update-details",
                this::getUpdateDetails,
                builder -> builder.operationId("GetInstalledAppUpdateDetails")
                    .tag(tag)
                    .description(
                        "Get version-consistent presentation details for an update.")
                    .parameter(pathParameter(
                        "kind", "Installed application kind."
                    ))
                    .parameter(pathParameter(
                        "name", "Installed application name."
                    ))
                    .parameter(parameterBuilder()
                        .name("expectedLatestVersion")
                        .in(ParameterIn.QUERY)
                        .description("Latest version from the installed update snapshot.")
                        .required(true))
                    .response(responseBuilder()
                        .implementation(InstalledAppUpdateDetail.class))
            )
            .build();
    }

    /**
     * The inventory service emits one complete list, which becomes the whole response body. An
     * empty Mono would leave the handler without a response.
     */
    private Mono<ServerResponse> listInstalledApplications(ServerRequest request) {
        return inventoryService.listInstalledApplications()
            .flatMap(inventory -> ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
                .bodyValue(inventory));
    }

    /**
     * Kind parsing happens before the service call, so an unknown kind throws from the handler
     * itself instead of becoming a Mono error.
     */
    private Mono<ServerResponse> getUpdate(ServerRequest request) {
        return updateService.getUpdate(
            kind(request), request.pathVariable("name"))
            .flatMap(update -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(update));
    }

    private Mono<ServerResponse> getUpdateDetails(ServerRequest request) {
        // The query parameter is required. Its absence throws a localized bad request straight
        // away, without calling the service. Any present value, even an empty one, is passed
        // through as-is.
        String expectedLatestVersion = request.queryParam("expectedLatestVersion")
            .orElseThrow(() -> AppStoreExceptions.badRequest(
                "expectedLatestVersion is required.",
                "problemDetail.appstore.update.expectedLatestVersion.required"));
        return updateService.getUpdateDetail(
            kind(request), request.pathVariable("name"), expectedLatestVersion)
            .flatMap(detail -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(detail));
    }

    private InstalledAppKind kind(ServerRequest request) {
        try {
            return InstalledAppKind.valueOf(
                request.pathVariable("kind").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            // The IllegalArgumentException from valueOf is replaced with a localized bad request,
            // so an unknown segment such as "widget" is reported as a client error.
            throw AppStoreExceptions.badRequest("Unknown installed application kind.",
                "problemDetail.appstore.update.kind.unknown");
        }
    }

    private Builder pathParameter(String name, String description) {
        Builder parameter = parameterBuilder()
            .name(name)
            .in(ParameterIn.PATH)
            .description(description)
            .required(true);
        // Only the kind parameter is typed as the enum, so the API docs list its allowed values;
        // name stays a plain string.
        return "kind".equals(name)
            ? parameter.implementation(InstalledAppKind.class)
            : parameter;
    }

    @Override
    public GroupVersion groupVersion() {
        // Fixed group and version under which the routes are registered.
        return GroupVersion.parseAPIVersion("console.api.appstore.halo.run/v1alpha1");
    }
}
