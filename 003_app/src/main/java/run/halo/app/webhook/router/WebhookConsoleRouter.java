/*
 * Serves the console HTTP API for webhooks under one group version: the catalog of event types,
 * create, read, update and delete of webhook configurations, paged browsing of delivery logs,
 * redelivery of a logged delivery and sending a test event. endpoint() binds each route to a
 * private handler and attaches OpenAPI metadata for springdoc. Each handler parses path and query
 * values, validates where needed, delegates to WebhookService and wraps the result in a
 * ServerResponse. Create, update, delete, redeliver and test go through licensed(), which consults
 * the shared cached checkLicense Mono first, while every GET route runs without that check.
 */
package run.halo.app.webhook.router;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.time.Duration;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.license.CheckLicense;
import run.halo.app.webhook.entity.DeliveryStatus;
import run.halo.app.webhook.model.EventTypeResponse;
import run.halo.app.webhook.model.WebhookDeliveryLogResponse;
import run.halo.app.webhook.model.WebhookDeliveryLogSummaryResponse;
import run.halo.app.webhook.model.WebhookRequest;
import run.halo.app.webhook.model.WebhookResponse;
import run.halo.app.webhook.model.WebhookTestResponse;
import run.halo.app.webhook.service.WebhookService;

/**
 * Router for webhook console management APIs.
 *
 * <p>Endpoints are served under the
 * {@code console.api.webhook.halo.run/v1alpha1} group version.</p>
 */
@Component
@RequiredArgsConstructor
public class WebhookConsoleRouter implements CustomEndpoint {

    /**
     * Shared OpenAPI tag so all operations below are grouped together in the generated docs.
     */
    private static final String TAG = "WebhookConsole";

    /**
     * All business logic and persistence sit behind this service; the router only translates HTTP
     * to service calls and back.
     */
    private final WebhookService webhookService;
    /**
     * Used by createWebhook and updateWebhook to check request bodies explicitly, since functional
     * routes get no automatic body validation.
     */
    private final Validator validator;

    /**
     * Combined with the paths in endpoint(), giving routes such as
     * console.api.webhook.halo.run/v1alpha1/webhooks.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.webhook.halo.run/v1alpha1");
    }

    /**
     * One cached Mono shared by every gated request. Mono.cache takes three TTLs: one for a value,
     * one for an error, one for empty. A true result is reused for one minute, so a burst of
     * writes costs one license lookup. A false result or an error expires at once, so an
     * activation takes effect on the next request. An empty result is kept for one minute.
     */
    private final Mono<Boolean> checkLicense = CheckLicense.hasLicensedMono("product-halo-commercial")
        .cache(licensed -> {
            // If license is valid, cache 1 minute, otherwise re-check on each call (cache 0)
            if (licensed) {
                return Duration.ofMinutes(1);
            }
            return Duration.ZERO;
        }, t -> Duration.ZERO, () -> Duration.ofMinutes(1));

    /**
     * Runs the given action only when the cached license check emits true. False is dropped by
     * filter, so false and empty both reach switchIfEmpty and fail with a BadRequestException
     * carrying a message key and a default message. The action Mono is built by the caller
     * beforehand, but then() subscribes to it only after the check passes. Any synchronous work
     * the caller did while building it, such as parsing path ids, has already happened by then.
     */
    private Mono<ServerResponse> licensed(Mono<ServerResponse> action) {
        return checkLicense
            .filter(Boolean::booleanValue)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.license.notActivated", null,
                "Halo 商城版授权未激活，无法使用此功能。请尝试联系管理员。")))
            .then(action);
    }

    /**
     * Declares all routes with their springdoc metadata. The page, size, keyword, enabled, status
     * and eventType parameters are documented as optional, matching the handlers, which default
     * each to null or to what PageableUtils resolves.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Mutating routes are wrapped as request -> licensed(handler(request)) instead of a method
        // reference, so the license gate sits in front of the handler's reactive chain.
        return SpringdocRouteBuilder.route()
            .GET("/webhooks/event-types", this::getEventTypes,
                builder -> builder.operationId("getWebhookEventTypes")
                    .tag(TAG)
                    .description("List available webhook event types")
                    .response(responseBuilder().implementationArray(EventTypeResponse.class)))
            .GET("/webhooks", this::listWebhooks,
                builder -> builder.operationId("listWebhooks")
                    .tag(TAG)
                    .description("List webhook configurations")
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("page")
                        .required(false).implementation(Integer.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("size")
                        .required(false).implementation(Integer.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("keyword")
                        .required(false).implementation(String.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("enabled")
                        .required(false).implementation(Boolean.class))
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(
                            WebhookResponse.class))))
            .POST("/webhooks", request -> licensed(createWebhook(request)),
                builder -> builder.operationId("createWebhook")
                    .tag(TAG)
                    .description("Create a webhook configuration")
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(WebhookRequest.class))
                    .response(responseBuilder()
                        .responseCode("201")
                        .implementation(WebhookResponse.class)))
            .GET("/webhooks/{id}", this::getWebhook,
                builder -> builder.operationId("getWebhook")
                    .tag(TAG)
                    .description("Get a webhook configuration by ID")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                        .required(true).implementation(Long.class))
                    .response(responseBuilder().implementation(WebhookResponse.class)))
            .PUT("/webhooks/{id}", request -> licensed(updateWebhook(request)),
                builder -> builder.operationId("updateWebhook")
                    .tag(TAG)
                    .description("Update a webhook configuration")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                        .required(true).implementation(Long.class))
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(WebhookRequest.class))
                    .response(responseBuilder().implementation(WebhookResponse.class)))
            .DELETE("/webhooks/{id}", request -> licensed(deleteWebhook(request)),
                builder -> builder.operationId("deleteWebhook")
                    .tag(TAG)
                    .description("Delete a webhook configuration")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                        .required(true).implementation(Long.class))
                    .response(responseBuilder().responseCode("204")))
            .GET("/webhooks/{id}/delivery-logs", this::listDeliveryLogs,
                builder -> builder.operationId("listWebhookDeliveryLogs")
                    .tag(TAG)
                    .description("List delivery logs for a webhook")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                        .required(true).implementation(Long.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("page")
                        .required(false).implementation(Integer.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("size")
                        .required(false).implementation(Integer.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("keyword")
                        .required(false).implementation(String.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("status")
                        .required(false).implementation(String.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY).name("eventType")
                        .required(false).implementation(String.class))
                    .response(responseBuilder()
                        .implementation(ListResult.generateGenericClass(
                            WebhookDeliveryLogSummaryResponse.class))))
            .GET("/webhooks/{id}/delivery-logs/{logId}", this::getDeliveryLog,
                builder -> builder.operationId("getWebhookDeliveryLog")
                    .tag(TAG)
                    .description("Get a delivery log detail")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                        .required(true).implementation(Long.class))
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("logId")
                        .required(true).implementation(Long.class))
                    .response(responseBuilder().implementation(WebhookDeliveryLogResponse.class)))
            .POST("/webhooks/{id}/delivery-logs/{logId}/redeliver",
                request -> licensed(redeliverDeliveryLog(request)),
                builder -> builder.operationId("redeliverWebhookDeliveryLog")
                    .tag(TAG)
                    .description("Redeliver a webhook delivery log")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                        .required(true).implementation(Long.class))
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("logId")
                        .required(true).implementation(Long.class))
                    .response(responseBuilder().responseCode("204")))
            .POST("/webhooks/{id}/test",
                request -> licensed(sendTestEvent(request)),
                builder -> builder.operationId("sendWebhookTestEvent")
                    .tag(TAG)
                    .description(
                        "Send a test event to verify the webhook endpoint configuration")
                    .parameter(parameterBuilder().in(ParameterIn.PATH).name("id")
                        .required(true).implementation(Long.class))
                    .response(responseBuilder()
                        .implementation(WebhookTestResponse.class)))
            .build();
    }

    /**
     * Parses the webhook id and returns the service's test result (a log id and a delivery id) as
     * the 200 body. A non-numeric id throws NumberFormatException right here, before any reactive
     * chain is built.
     */
    private Mono<ServerResponse> sendTestEvent(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return webhookService.sendTestEvent(id)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * Lists webhook configurations a page at a time. A null keyword or enabled turns that filter
     * off, because the repository queries test ":keyword IS NULL" and ":enabled IS NULL".
     */
    private Mono<ServerResponse> listWebhooks(ServerRequest request) {
        // Page number and size come from the request's query parameters, as resolved by
        // PageableUtils.
        Pageable pageable = PageableUtils.resolvePageable(request.exchange());
        String keyword = request.queryParam("keyword").orElse(null);
        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other present
        // value, such as "yes", filters for disabled webhooks, and only an absent parameter leaves
        // the filter off.
        Boolean enabled = request.queryParam("enabled")
            .map(Boolean::parseBoolean).orElse(null);

        return webhookService.list(pageable, keyword, enabled)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * Reads the body, rejects it if the Validator reports errors, creates the webhook and answers
     * 201 with the stored configuration. If the request has no body, bodyToMono completes empty
     * and every later step is skipped.
     */
    private Mono<ServerResponse> createWebhook(ServerRequest request) {
        return request.bodyToMono(WebhookRequest.class)
            .flatMap(body -> {
                // validateObject returns an Errors object instead of throwing. Turning it into
                // RequestBodyValidationException ensures the service is never called with a body
                // that failed validation.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(webhookService::create)
            .flatMap(response -> ServerResponse.status(HttpStatus.CREATED).bodyValue(response));
    }

    /**
     * Fetches one configuration by path id and returns it with status 200.
     */
    private Mono<ServerResponse> getWebhook(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return webhookService.getById(id)
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * Same validation flow as createWebhook. The path id is captured outside the chain and paired
     * with the validated body for the service update, and the result is returned with status 200.
     */
    private Mono<ServerResponse> updateWebhook(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(WebhookRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> webhookService.update(id, body))
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * then() waits for the deletion to complete and discards its value before building an empty
     * 204 response. An error from the service skips the 204 and propagates instead.
     */
    private Mono<ServerResponse> deleteWebhook(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return webhookService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    /**
     * Takes no request input and returns whatever event type list the service emits as the body.
     */
    private Mono<ServerResponse> getEventTypes(ServerRequest request) {
        return webhookService.getEventTypes()
            .flatMap(types -> ServerResponse.ok().bodyValue(types));
    }

    /**
     * Lists delivery logs for one webhook, a page at a time, filtered by optional keyword, status
     * and event type. As in the repository queries, each filter that is null is ignored.
     */
    private Mono<ServerResponse> listDeliveryLogs(ServerRequest request) {
        long webhookId = Long.parseLong(request.pathVariable("id"));
        Pageable pageable = PageableUtils.resolvePageable(request.exchange());
        String keyword = request.queryParam("keyword").orElse(null);
        // Upper-casing with Locale.ROOT makes ?status=failed match a constant named FAILED
        // whatever the server's default locale.
        String status = request.queryParam("status")
            .map(s -> s.toUpperCase(Locale.ROOT)).orElse(null);

        // Checks the status against DeliveryStatus before the query. valueOf throws
        // IllegalArgumentException for names the enum lacks, which becomes a BadRequestException
        // naming the value. The value still goes on to the service as a String, because the
        // repository compares it to the status column as text.
        if (status != null) {
            try {
                DeliveryStatus.valueOf(status);
            } catch (IllegalArgumentException e) {
                return Mono.error(
                    new BadRequestException("Unknown delivery status: " + status));
            }
        }

        // Matched exactly (event_type = :eventType), unlike keyword, which is a case-insensitive
        // substring match on event type or request URL.
        String eventType = request.queryParam("eventType").orElse(null);

        return webhookService.listDeliveryLogs(webhookId, pageable, keyword, status, eventType)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * Parses both path ids and passes them to the service together, then returns the full log
     * detail with headers and bodies.
     */
    private Mono<ServerResponse> getDeliveryLog(ServerRequest request) {
        long webhookId = Long.parseLong(request.pathVariable("id"));
        long logId = Long.parseLong(request.pathVariable("logId"));
        return webhookService.getDeliveryLog(webhookId, logId)
            .flatMap(log -> ServerResponse.ok().bodyValue(log));
    }

    /**
     * Triggers a new delivery attempt for the given log and answers 204 with no body once the
     * service's Mono completes. Any value the service emits is discarded by then().
     */
    private Mono<ServerResponse> redeliverDeliveryLog(ServerRequest request) {
        long webhookId = Long.parseLong(request.pathVariable("id"));
        long logId = Long.parseLong(request.pathVariable("logId"));
        return webhookService.redeliver(webhookId, logId)
            .then(ServerResponse.noContent().build());
    }
}
