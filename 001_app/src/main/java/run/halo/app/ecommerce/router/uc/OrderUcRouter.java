/*
 * Serves the signed-in customer's order endpoints under the uc.api.ecommerce.halo.run/v1alpha1
 * group: listing and fetching orders, listing fulfillments, payment sessions and payment methods,
 * starting a payment, marking an order received and cancelling it. endpoint() wires each path to a
 * private handler and attaches springdoc OpenAPI metadata to it. Every handler first resolves the
 * caller's customer id through currentCustomerId, or through the same chain inline for payments,
 * and then hands that id and the path's order code to a service. Request bodies and bound query
 * parameters go through the injected Validator before any service is called.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Lombok builds a constructor over all final fields in declaration order, and Spring fills it
 * because the class is a component.
 */
@AllArgsConstructor
@Component
class OrderUcRouter implements CustomEndpoint {

    /**
     * Every operation below uses this tag, so the generated API docs list them as one group.
     */
    private static final String TAG = "EcommerceOrderUc";

    private final OrderService orderService;

    private final PaymentService paymentService;

    private final FulfillmentService fulfillmentService;

    private final PaymentMethodService paymentMethodService;

    private final PaymentSessionService paymentSessionService;

    private final CustomerService customerService;

    private final DiscountService discountService;

    /**
     * Checks both the PaymentInitiateRequest body in initiatePayment and the bound OrderUcQuery in
     * getMyOrders.
     */
    private final Validator validator;

    /**
     * Parses the group and version from a fixed API version string.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Builds the route table with SpringdocRouteBuilder, so each GET or POST carries its handler
     * and a consumer that fills in its OpenAPI operation.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Concrete page type so the OpenAPI schema can describe the paged response
        class OrderPage extends PageImpl<OrderResponse> {
            /**
             * Only passes its arguments to PageImpl; the class is referenced solely as a response
             * schema.
             */
            public OrderPage(List<OrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        return SpringdocRouteBuilder.route()
            .GET("/orders", this::getMyOrders, builder -> {
                    builder.operationId("getMyOrders")
                        .tag(TAG)
                        .description("Fetch paginated orders for the authenticated user.")
                        .response(responseBuilder().implementation(OrderPage.class));
                    // These two calls document the paging and filter parameters that getMyOrders
                    // later reads through PageableUtils.resolvePageable and serverRequest.bind.
                    PageableUtils.buildParameters(builder);
                    OrderService.OrderUcQuery.buildParameters(builder);
                }
            )
            .GET("/orders/{orderCode}", this::getOrderByCode, builder -> {
                builder.operationId("getEcommerceOrderByCode")
                    .description("Fetch order details by order code for the authenticated user.")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementation(OrderResponse.class)
                    );
            })
            .GET("/orders/{orderCode}/fulfillments", this::getOrderFulfillments, builder -> {
                // The response is documented as an array because the handler streams a Flux of
                // FulfillmentUcResponse.
                builder.operationId("getMyOrderFulfillments")
                    .description("Fetch fulfillments for a specific order.")
                    .tag(TAG)
                    .parameter(parameterBuilder().name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .implementationArray(FulfillmentUcResponse.class)
                    );
            })
            .GET("/orders/{orderCode}/payment-sessions", this::getOrderPaymentSessions, builder -> {
                // The router itself applies no filter, so the "only successful sessions" promise
                // rests entirely on what paymentSessionService.listByOrderCode emits.
                builder.operationId("getMyOrderPaymentSessions")
                    .tag(TAG)
                    .description("Get payment sessions for a specific order. Only successful "
                        + "sessions are returned.")
                    .parameter(parameterBuilder().name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder().implementationArray(
                        PaymentSessionUcResponse.class));
            })
            .GET("/orders/{orderCode}/payment-methods", this::getAvailablePaymentMethods,
                builder -> {
                    // Documents the handler that forwards the whole exchange to
                    // paymentMethodService.listAvailable.
                    builder.operationId("getAvailablePaymentMethods")
                        .tag(TAG)
                        .description("Get available payment methods for a specific order.")
                        .parameter(parameterBuilder().name("orderCode")
                            .description("The unique code of the order.")
                            .in(ParameterIn.PATH)
                            .required(true)
                            .implementation(String.class)
                        )
                        .response(responseBuilder().implementationArray(
                            PaymentMethodPublicResponse.class));
                }
            )
            .POST("/orders/{orderCode}/initiate-payment", this::initiatePayment, builder -> {
                // The request body is documented as PaymentInitiateRequest, the same type
                // initiatePayment decodes and validates.
                builder.operationId("initiateOrderPayment")
                    .tag(TAG)
                    .description("Initiate payment for a specific order.")
                    .parameter(parameterBuilder().name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class)
                    )
                    .requestBody(requestBodyBuilder().implementation(
                        PaymentInitiateRequest.class))
                    .response(responseBuilder().implementation(PaymentInitiateResponse.class));
            })
            .POST("/orders/{orderCode}/mark-as-received", this::markOrderAsReceived, builder -> {
                // The documented 204 code matches ServerResponse.noContent() in
                // markOrderAsReceived.
                builder.operationId("markMyOrderAsReceived")
                    .tag(TAG)
                    .description("Mark a specific order as received by the customer.")
                    .parameter(parameterBuilder().name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.NO_CONTENT.value()))
                    );
            })
            .POST("/orders/{orderCode}/cancel", this::cancelOrder, builder -> {
                // The documented 202 code matches ServerResponse.accepted() in cancelOrder.
                builder.operationId("cancelMyOrder")
                    .tag(TAG)
                    .description("Cancel a specific order by the authenticated user.")
                    .parameter(parameterBuilder().name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.ACCEPTED.value()))
                    );
            })

            .build();
    }

    /**
     * then() drops whatever the service emits and waits only for it to finish before building the
     * 204; an error from the service propagates instead of the response.
     */
    private Mono<ServerResponse> markOrderAsReceived(ServerRequest serverRequest) {
        String orderCode = serverRequest.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.markOrderAsReceived(customerId, orderCode))
            .then(ServerResponse.noContent().build());
    }

    /**
     * Like markOrderAsReceived, the service result is discarded, and the reply is 202 Accepted
     * with no body once the cancellation completes.
     */
    private Mono<ServerResponse> cancelOrder(ServerRequest serverRequest) {
        String orderCode = serverRequest.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.cancelOrder(customerId, orderCode))
            .then(ServerResponse.accepted().build());
    }

    /**
     * flatMapMany turns the single customer id into the service's stream of sessions, which is
     * written straight into the response body.
     */
    private Mono<ServerResponse> getOrderPaymentSessions(ServerRequest serverRequest) {
        String orderCode = serverRequest.pathVariable("orderCode");
        var paymentSessions = currentCustomerId()
            .flatMapMany(customerId ->
                paymentSessionService.listByOrderCode(orderCode, customerId));
        return ServerResponse.ok().body(paymentSessions, PaymentSessionUcResponse.class);
    }

    /**
     * Fulfillments are fetched for the given order code and current customer, then streamed as the
     * body without being collected first.
     */
    private Mono<ServerResponse> getOrderFulfillments(ServerRequest serverRequest) {
        String orderCode = serverRequest.pathVariable("orderCode");
        Flux<FulfillmentUcResponse> fulfillments = currentCustomerId()
            .flatMapMany(customerId ->
                fulfillmentService.listByOrderCode(orderCode, customerId));
        return ServerResponse.ok().body(fulfillments, FulfillmentUcResponse.class);
    }

    /**
     * The whole exchange goes to the service, so it can read request details beyond the customer
     * id and order code.
     */
    private Mono<ServerResponse> getAvailablePaymentMethods(ServerRequest serverRequest) {
        String orderCode = serverRequest.pathVariable("orderCode");
        Flux<PaymentMethodPublicResponse> availablePaymentMethods = currentCustomerId()
            .flatMapMany(customerId ->
                paymentMethodService.listAvailable(customerId, orderCode, serverRequest.exchange())
            );
        return ServerResponse.ok().body(availablePaymentMethods, PaymentMethodPublicResponse.class);
    }

    /**
     * Steps run in order: decode the body, validate it, resolve the customer, then start the
     * payment, so an invalid body fails before any customer lookup or payment call.
     */
    private Mono<ServerResponse> initiatePayment(ServerRequest serverRequest) {
        String orderCode = serverRequest.pathVariable("orderCode");
        return serverRequest.bodyToMono(PaymentInitiateRequest.class)
            .flatMap(body -> {
                // validateObject returns the collected errors rather than throwing, so the check
                // converts them into a RequestBodyValidationException signal.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(request -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId)
                .flatMap(customer -> paymentService.initiatePayment(
                    orderCode,
                    customer.getId(), request, serverRequest.exchange())))
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * The Pageable is resolved right away from the exchange, with a sort by id descending passed
     * in, before the reactive chain is assembled.
     */
    private Mono<ServerResponse> getMyOrders(ServerRequest serverRequest) {
        Pageable pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
            Sort.by("id").descending());
        // bind maps query parameters onto OrderUcQuery, and failures are reported through
        // RequestBodyValidationException even though the values come from the query string.
        Mono<Page<OrderResponse>> getOrderPage = serverRequest.bind(
                OrderService.OrderUcQuery.class)
            .flatMap(query -> {
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> currentCustomerId()
                .flatMap(customerId -> orderService.pageOrdersByCustomerId(customerId, query,
                    pageable)));
        // The anonymous ParameterizedTypeReference keeps the generic Page<OrderResponse> type,
        // which a plain class literal would erase, so the encoder knows the element type.
        return ServerResponse.ok()
            .body(getOrderPage, new ParameterizedTypeReference<Page<OrderResponse>>() {
            });
    }

    /**
     * Looks up one order by code within the caller's customer id and writes it with an explicit
     * JSON content type.
     */
    private Mono<ServerResponse> getOrderByCode(ServerRequest request) {
        String orderCode = request.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.getOrderByCode(customerId, orderCode))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * Chains the current username into ensureCustomerByUserId and keeps only the id; if no
     * username is emitted, the result is empty and every handler's flatMap into a service call is
     * skipped.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
