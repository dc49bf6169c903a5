/*
 * Exposes one console GET route that lists the store applications related to an installed local
 * application. The handler parses the kind path segment and the optional action query parameter
 * into enums case-insensitively, and turns unknown values into localized 400 errors. It then
 * delegates to the related-application service and writes the result as JSON. The documentation
 * for parameters and the response is declared together with the route.
 */
package run.halo.appstore.related;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static run.halo.appstore.problem.AppStoreExceptions.badRequest;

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
import run.halo.appstore.update.InstalledAppKind;

@Component
public class StoreRelatedApplicationEndpoint implements CustomEndpoint {

    private final StoreRelatedApplicationService relatedApplicationService;

    public StoreRelatedApplicationEndpoint(
        StoreRelatedApplicationService relatedApplicationService) {
        this.relatedApplicationService = relatedApplicationService;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Groups the operation under this endpoint's group version in the generated docs.
        var tag = groupVersion() + "/StoreRelatedApplication";
        return SpringdocRouteBuilder.route()
            .GET("/installed-apps/{kind}/{localName}/related-applications",
                this::list, builder -> builder
                    .operationId("ListRelatedStoreApplications")
                    .tag(tag)
                    .description("Resolve related Store applications for a local application.")
                    .parameter(pathParameter("kind", InstalledAppKind.class))
                    .parameter(pathParameter("localName", String.class))
                    .parameter(parameterBuilder()
                        .name("action")
                        .in(ParameterIn.QUERY)
                        .required(false)
                        .implementation(RelatedApplicationAction.class))
                    .response(responseBuilder()
                        .implementation(RelatedApplicationList.class)))
            .build();
    }

    /**
     * Parsing runs before any Mono is built, so a bad kind or action is thrown directly from the
     * handler rather than emitted as an error signal. localName is passed through unchanged.
     */
    private Mono<ServerResponse> list(ServerRequest request) {
        var kind = parseEnum(request.pathVariable("kind"), InstalledAppKind.class, "kind");
        // A missing action means INSTALL. "upgrade" or "Upgrade" becomes UPGRADE, and "remove"
        // gives a 400 whose detail argument is the field name "action".
        var action = request.queryParam("action")
            .map(value -> parseEnum(value, RelatedApplicationAction.class, "action"))
            .orElse(RelatedApplicationAction.INSTALL);
        return relatedApplicationService.list(kind, request.pathVariable("localName"), action)
            .flatMap(body -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(body));
    }

    /**
     * Uppercasing with Locale.ROOT keeps parsing independent of the server's default locale. The
     * IllegalArgumentException that Enum.valueOf throws for an unknown name is converted into the
     * localized bad request.
     */
    private <E extends Enum<E>> E parseEnum(String raw, Class<E> type, String field) {
        try {
            return Enum.valueOf(type, raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            throw badRequest(
                "Unknown " + field + ".",
                "problemDetail.appstore.related.field.unknown",
                field
            );
        }
    }

    private Builder pathParameter(String name, Class<?> type) {
        return parameterBuilder()
            .name(name)
            .in(ParameterIn.PATH)
            .required(true)
            .implementation(type);
    }

    @Override
    public GroupVersion groupVersion() {
        // The console API group and version under which the route is registered.
        return GroupVersion.parseAPIVersion("console.api.appstore.halo.run/v1alpha1");
    }
}
