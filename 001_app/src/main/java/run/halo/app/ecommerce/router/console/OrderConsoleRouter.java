/*
 * Serves the console's order administration over HTTP: paged order listing with filters, order
 * details, deletion, marking as paid, cancellation, and the order's fulfillments, payment sessions
 * and timeline, including adding admin notes and requesting a fulfillment. endpoint() maps each
 * path under /orders to a private handler and documents it through a springdoc builder lambda.
 * Every handler reads the order id from the path, or binds the query for the list. It delegates to
 * one of four services: AdminOrderService for order state, FulfillmentService,
 * PaymentSessionService and OrderTimelineService. It then chooses the response status. Request
 * bodies for notes and fulfillment requests pass through the injected Validator before any service
 * sees them.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class OrderConsoleRouter implements CustomEndpoint {

    /**
     * Handles the order-level operations: paging, fetching details, marking as paid, cancelling
     * and deleting.
     */
    private final AdminOrderService adminOrderService;

    /**
     * Lists an order's fulfillments and creates a fulfillment when one is requested for an order.
     */
    private final FulfillmentService fulfillmentService;

    private final PaymentSessionService paymentSessionService;

    private final OrderTimelineService orderTimelineService;

    /**
     * Used only by listOrderPaymentSessions and listOrderFulfillments to turn the path id into a
     * Long; the other handlers call Long.valueOf directly.
     */
    private final ConversionService conversionService;

    /**
     * Checked by addOrderTimelineNote and requestFulfillOrder before the body reaches a service;
     * its errors are wrapped in RequestBodyValidationException.
     */
    private final Validator validator;

    /**
     * Returns the same group and version string as DiscountConsoleRouter, so order and discount
     * routes share one console API group.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Concrete page type so the API docs can describe the paged response
        class OrderPage extends PageImpl<AdminOrderResponse> {
            public OrderPage(List<AdminOrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }

        // One local tag string is shared by every operation below, which keeps them together in
        // the generated docs.
        var tag = "EcommerceOrderConsole";
        return SpringdocRouteBuilder.route()
                .GET("/orders", this::pageOrders, builder -> {
                    builder.operationId("listOrders")
                        .tag(tag)
                        .description("List all orders")
                        .response(responseBuilder().implementation(OrderPage.class));
                    PageableUtils.buildParameters(builder);
                    // Adds the filter parameters of AdminOrderQuery to the docs; those are the
                    // fields pageOrders fills through serverRequest.bind, so the documented and
                    // bound parameters come from one class.
                    AdminOrderQuery.buildParameters(builder);
                })
                .GET("/orders/{id}", this::getOrderDetails, builder -> {
                    builder.operationId("getOrderDetails")
                        .tag(tag)
                        .description("Get order details by ID")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("Order ID")
                            .required(true)
                            .implementation(Long.class))
                        .response(responseBuilder().implementation(AdminOrderResponse.class));
                })
                .DELETE("/orders/{id}", this::deleteOrder, builder -> {
                    builder.operationId("deleteOrder")
                        .tag(tag)
                        .description("Delete an order by ID")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("Order ID")
                            .required(true)
                            .implementation(Long.class))
                        .response(responseBuilder().responseCode("204"));
                })
                .GET("/orders/{id}/fulfillments", this::listOrderFulfillments, builder -> {
                    builder.operationId("listOrderFulfillments")
                        .tag(tag)
                        .description("List all fulfillments for an order")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("Order ID")
                            .required(true)
                            .implementation(Long.class))
                        .response(responseBuilder().implementationArray(
                            FulfillmentConsoleResponse.class));
                })
                .GET("/orders/{id}/payment-sessions", this::listOrderPaymentSessions, builder -> {
                    builder.operationId("listOrderPaymentSessions")
                        .tag(tag)
                        .description("List all payment sessions for an order")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("Order ID")
                            .required(true)
                            .implementation(Long.class))
                        .response(responseBuilder().implementationArray(
                            PaymentSessionConsoleResponse.class));
                })
                .GET("/orders/{id}/timeline", this::listOrderTimeline, builder -> {
                    builder.operationId("listOrderTimeline")
                            .tag(tag)
                            .description("List timeline entries for an order")
                            .parameter(parameterBuilder().in(ParameterIn.PATH)
                                    .name("id")
                                    .description("Order ID")
                                    .required(true)
                                    .implementation(Long.class))
                            .response(responseBuilder().implementationArray(
                                    AdminOrderTimelineResponse.class));
                })
                .POST("/orders/{id}/mark-as-paid", this::markOrderAsPaid, builder -> {
                    // The handler answers with 202 and no body once the service call completes.
                    builder.operationId("markOrderAsPaid")
                        .tag(tag)
                        .description("Mark order as paid by ID")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("Order ID")
                            .required(true)
                            .implementation(Long.class));
                })
                .POST("/orders/{id}/cancel", this::cancelOrder, builder -> {
                    builder.operationId("cancelOrder")
                        .tag(tag)
                        .description("Cancel an order by ID")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("Order ID")
                            .required(true)
                            .implementation(Long.class));
                })
                .POST("/orders/{id}/timeline/notes", this::addOrderTimelineNote, builder -> {
                    builder.operationId("addOrderTimelineNote")
                        .tag(tag)
                        .description("Add an admin note to order timeline")
                        .parameter(parameterBuilder().in(ParameterIn.PATH)
                            .name("id")
                            .description("Order ID")
                            .required(true)
                            .implementation(Long.class))
                        .requestBody(requestBodyBuilder().implementation(
                            OrderTimelineNoteRequest.class))
                        .response(responseBuilder().implementation(
                            AdminOrderTimelineResponse.class));
                })
                .POST("/orders/{id}/request-fulfillment", this::requestFulfillOrder,
                    builder -> {
                        // The description text is written to the docs as given, including its
                        // embedded line breaks.
                        builder.operationId("requestFulfillOrder")
                                .tag(tag)
                                .description("Request to fulfill order by ID. Operators need to "
                                    + "select a fulfillment\nmethod to fulfill the order.\n")
                                .parameter(parameterBuilder().in(ParameterIn.PATH)
                                        .name("id")
                                        .description("Order ID")
                                        .required(true)
                                        .implementation(Long.class))
                                .requestBody(requestBodyBuilder().implementation(
                                        FulfillmentRequest.class))
                                .response(responseBuilder().implementation(
                                        FulfillmentConsoleResponse.class));
                    })
                .build();
    }

    private Mono<ServerResponse> listOrderPaymentSessions(ServerRequest serverRequest) {
        // The service's publisher is passed to the response without being subscribed here; its
        // elements are only produced when the body is written. A service error after the 200
        // status has been chosen therefore surfaces during writing.
        var orderId = conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        var paymentSessions = paymentSessionService.listByOrderId(orderId);
        return ServerResponse.ok()
            .body(paymentSessions, PaymentSessionConsoleResponse.class);
    }

    private Mono<ServerResponse> listOrderTimeline(ServerRequest serverRequest) {
        // Long.valueOf throws NumberFormatException for a non-numeric id before any Mono exists,
        // so the handler throws instead of returning an error signal.
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return ServerResponse.ok()
                .body(orderTimelineService.listByOrderId(orderId),
                        AdminOrderTimelineResponse.class);
    }

    /**
     * Validation and the service call share one flatMap, so addAdminNote runs only for a body
     * without errors. The created timeline entry comes back with 200. An empty body ends the chain
     * empty, with no note added.
     */
    private Mono<ServerResponse> addOrderTimelineNote(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return serverRequest.bodyToMono(OrderTimelineNoteRequest.class)
                .flatMap(noteRequest -> {
                    var errors = validator.validateObject(noteRequest);
                    if (errors.hasErrors()) {
                        return Mono.error(new RequestBodyValidationException(errors));
                    }
                    return orderTimelineService.addAdminNote(orderId, noteRequest);
                })
                .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    private Mono<ServerResponse> listOrderFulfillments(ServerRequest serverRequest) {
        // Like listOrderPaymentSessions, the id is converted through the ConversionService, and
        // the fulfillment publisher is handed to the response to be consumed while the body is
        // written.
        var orderId = conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        var fulfillments = fulfillmentService.listByOrderId(orderId);
        return ServerResponse.ok()
            .body(fulfillments, FulfillmentConsoleResponse.class);
    }

    private Mono<ServerResponse> requestFulfillOrder(ServerRequest serverRequest) {
        // Three ordered steps run in sequence. Validate the body, create the fulfillment for the
        // path's order only if validation passed, then return the created fulfillment with status
        // 200. A validation error skips createFulfillment entirely.
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return serverRequest.bodyToMono(FulfillmentRequest.class)
            .flatMap(fulfillmentRequest -> {
                var errors = validator.validateObject(fulfillmentRequest);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(fulfillmentRequest);
            })
            .flatMap(fulfillmentRequest -> fulfillmentService.createFulfillment(orderId,
                fulfillmentRequest))
            .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    private Mono<ServerResponse> markOrderAsPaid(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // then waits for the service call to finish and discards its value. The 202 is sent only
        // when markOrderAsPaid completes without error, and any error it signals reaches the
        // caller instead.
        return adminOrderService.markOrderAsPaid(orderId)
            .then(ServerResponse.accepted().build());
    }

    private Mono<ServerResponse> cancelOrder(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // Follows the same pattern as markOrderAsPaid: 202 with no body after cancelOrder
        // completes, and its error otherwise.
        return adminOrderService.cancelOrder(orderId)
            .then(ServerResponse.accepted().build());
    }

    private Mono<ServerResponse> deleteOrder(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // then holds the 204 until deleteOrder completes; an error from the service replaces the
        // empty response.
        return adminOrderService.deleteOrder(orderId)
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getOrderDetails(ServerRequest serverRequest) {
        Long orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // If getOrderById completes empty, no ok response is built and the handler returns an
        // empty Mono.
        return adminOrderService.getOrderById(orderId)
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    private Mono<ServerResponse> pageOrders(ServerRequest serverRequest) {
        // Request parameters are bound onto AdminOrderQuery first, and a binding failure ends the
        // chain before any paging is resolved. Paging is resolved inside the flatMap with an
        // id-descending Sort, the same as the discount list. It is passed with the filters to
        // pageOrders, and the page is written whole with status 200.
        return serverRequest.bind(AdminOrderQuery.class)
            .flatMap(query -> {
                var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                    Sort.by("id").descending());
                return adminOrderService.pageOrders(query, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

}
