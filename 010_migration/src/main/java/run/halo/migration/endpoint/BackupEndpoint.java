/*
 * Serves a POST route that previews when a cron expression will fire. The request body gives the
 * expression, a timezone and a count, and the response lists up to that many upcoming instants.
 * endpoint() registers the route and its OpenAPI description. handleSchedulingList validates the
 * body, parses the zone and the expression, and then steps forward from the current time. The
 * clock field is the time source for "now", and setClock replaces it so results can be pinned to a
 * fixed instant.
 */
package run.halo.migration.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;

@Component
public class BackupEndpoint implements CustomEndpoint {
    /**
     * Defaults to the UTC system clock. Only the current instant is read from it; the zone used
     * comes from the request.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Package-private, so only code in this package can swap the time source.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "BackupUcEndpoint";
        return SpringdocRouteBuilder.route()
            .POST("/cron-expressions/-/scheduling", this::handleSchedulingList,
                builder -> builder.operationId("ListSchedulingTasks")
                    .tag(tag)
                    .description("List all scheduling tasks")
                    .requestBody(requestBodyBuilder()
                        .content(contentBuilder()
                            .mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder()
                                .implementation(ScheduledRequest.class))))
                    .response(responseBuilder()
                        .implementation(ScheduledResponse.class)))
            .build();
    }

    private Mono<ServerResponse> handleSchedulingList(ServerRequest request) {
        // Without this, an empty body would skip the flatMap and complete with no response.
        // Instead it becomes a 400 input error.
        return request.bodyToMono(ScheduledRequest.class)
            .switchIfEmpty(Mono.error(
                () -> new ServerWebInputException("Request body must not be empty")))
            .flatMap(scheduledRequest -> {
                var length = scheduledRequest.getLength();
                // bodyToMono does not apply the @Min/@Max annotations on ScheduledRequest, so the
                // range is checked here. The null test must come first to avoid unboxing a null
                // Integer.
                if (length == null || length < 1 || length > 100) {
                    return Mono.error(
                        new ServerWebInputException("The length must be between 1 and 100"));
                }

                if (scheduledRequest.getTimezone() == null) {
                    return Mono.error(new ServerWebInputException("The timezone must not be null"));
                }

                if (scheduledRequest.getCronExpression() == null) {
                    return Mono.error(
                        new ServerWebInputException("The cron expression must not be null"));
                }

                // fromCallable defers ZoneId.of until zip subscribes. An unknown or malformed zone
                // ID throws DateTimeException, which is mapped to a 400 input error that keeps the
                // cause.
                var getZoneId = Mono.fromCallable(
                        () -> ZoneId.of(scheduledRequest.getTimezone()))
                    .onErrorMap(DateTimeException.class,
                        dte -> new ServerWebInputException("Invalid timezone: " + dte.getMessage(),
                            null, dte));

                // A malformed expression makes CronExpression.parse throw
                // IllegalArgumentException, which is mapped to a 400 input error in the same way.
                var getCronExpression = Mono.fromCallable(
                        () -> CronExpression.parse(scheduledRequest.getCronExpression()))
                    .onErrorMap(IllegalArgumentException.class,
                        iae -> new ServerWebInputException(
                            "Invalid cron expression: " + iae.getMessage(), null, iae));

                // Both parses must succeed before the combinator runs; the first error ends the
                // whole response.
                return Mono.zip(getZoneId, getCronExpression,
                    (zoneId, cron) -> {
                        // Starting from now in the requested zone makes the cron fields match that
                        // zone's local wall-clock time.
                        var next = clock.instant().atZone(zoneId);
                        var scheduling = new ArrayList<Instant>(length);
                        var count = length;
                        // Each cron.next call returns the first match strictly after its argument,
                        // or null when no later match exists. The list can therefore be shorter
                        // than length. Example: "0 0 9 * * *" with length 3, asked at 08:30 in
                        // Asia/Shanghai, yields 09:00 local time today, tomorrow and the day
                        // after, which is 01:00Z on each day.
                        while (count-- > 0) {
                            next = cron.next(next);
                            if (next == null) {
                                break;
                            }
                            scheduling.add(next.toInstant());
                        }
                        var response = new ScheduledResponse();
                        response.setScheduling(scheduling);
                        return response;
                    });
            })
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    @Override
    public GroupVersion groupVersion() {
        // This is the same group and version that CronBackup declares in its GVK.
        return new GroupVersion("migration.halo.run", "v1alpha1");
    }
}
