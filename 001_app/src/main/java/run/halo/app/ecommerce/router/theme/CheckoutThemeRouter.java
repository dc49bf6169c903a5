/*
 * Serves the shop's checkout flow as server-rendered pages and form posts, plus two JSON endpoints
 * for discounts. A form post to prepare binds and validates the request, resolves the sales
 * channel and an optional customer, creates a checkout context, stores it in the web session and
 * redirects to the checkout page for that context id. The page, submit and discount handlers all
 * read that session context back and compare its id with the id in the path. Page and submit
 * redirect to the cart when the context is missing or different, while the discount handlers fail
 * with a bad request. Submit requires an active license, checks that the price is unchanged, needs
 * an authenticated customer, creates the order and then redirects to the order or payment page.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.PaymentMethodResponse;
import run.halo.app.ecommerce.model.PrepareCheckoutRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.util.BindUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.license.CheckLicense;

/**
 * Router functions for the checkout theme.
 */
@RequiredArgsConstructor
@Component
@Slf4j
class CheckoutThemeRouter {

    /**
     * Creates, calculates and cleans up checkout contexts; its static helpers read and write the
     * context in the web session, which every handler here depends on.
     */
    private final CheckoutService checkoutService;
    /**
     * Turns a customer id and a checkout context into an order during submit.
     */
    private final OrderService orderService;
    private final Validator validator;
    /**
     * Maps the current username to a customer record for both submit and prepare.
     */
    private final CustomerService customerService;
    private final UserAddressRepository userAddressRepository;
    /**
     * Maps the incoming exchange to a sales channel when a checkout is prepared.
     */
    private final SalesChannelResolver salesChannelResolver;
    /**
     * Lists the payment methods shown on the checkout page for the context's sales channel.
     */
    private final PaymentMethodService paymentMethodService;
    private final UserAddressService userAddressService;
    /**
     * Supplies the filter applied to every route of the first router bean.
     */
    private final ShopService shopService;
    private final DiscountService discountService;

    /**
     * Page and form routes answer with rendered templates or 302 redirects rather than JSON.
     */
    @Bean
    RouterFunction<ServerResponse> checkoutThemeRouters() {
        // Mirrors the model map handed to the checkout template (context and payment methods) so
        // the docs can describe the page model; as a local record it is referenced only in that
        // route's response description.
        record CheckoutRenderModel(
            CheckoutContext context,
            List<PaymentMethodResponse> paymentMethods
        ) {

        }
        return SpringdocRouteBuilder.route()
            // before /shop/checkout/{contextId}, which would take "success" for an id
            .GET("/shop/checkout/success",
                serverRequest -> ServerResponse.ok().render("shop/checkout-success"),
                builder -> builder.operationId("RenderCheckoutSuccessPage")
                    .tag("ShopTemplate")
                    .response(responseBuilder().implementation(Void.class))
            )
            .GET("/shop/checkout/{contextId}", this::renderCheckoutPage,
                builder -> builder.operationId("RenderCheckoutPage")
                    .tag("ShopTemplate")
                    .description("Render the checkout page.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("contextId")
                        .description("The checkout context id.")
                        .required(true)
                        .implementation(String.class)
                    ).response(responseBuilder()
                        .implementation(CheckoutRenderModel.class)))
            .POST("/shop/checkout/prepare", this::prepareCheckout,
                builder -> builder.operationId("PrepareCheckout")
                    .tag("Shop")
                    .description("Prepare the checkout data.")
                    .requestBody(requestBodyBuilder().content(
                        contentBuilder()
                            .mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                            .schema(schemaBuilder().implementation(PrepareCheckoutRequest.class))
                    ))
            )
            .POST("/shop/checkout/{contextId}/submit",
                serverRequest -> {
                    // Turns the cached license result into a gate. A false result is filtered out
                    // to empty and becomes a BadRequestException with the license message key,
                    // while an error from the check itself passes through unchanged.
                    Mono<Void> checkLicense = this.checkLicense
                        .filter(Boolean::booleanValue)
                        .switchIfEmpty(Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.license.notActivated",
                            null,
                            "Halo 商城版授权未激活，无法使用此功能。请尝试联系管理员。"
                        )))
                        .then();
                    // The submit pipeline is assembled here but subscribed only after the license
                    // gate completes, so the submit work runs only after the check has passed.
                    Mono<ServerResponse> submit = submitCheckout(serverRequest);
                    return checkLicense.then(submit);
                },
                builder -> builder.operationId("SubmitCheckout")
                    .tag("Shop")
                    .description("Submit the checkout and create an order.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("contextId")
                        .description("The checkout context id.")
                        .required(true)
                        .implementation(String.class)
                    )
                    .requestBody(requestBodyBuilder().content(
                        contentBuilder()
                            .mediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                            .schema(schemaBuilder().implementation(CheckoutSubmitRequest.class))
                    ))
            )
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * A second router bean whose routes answer with the updated checkout context as JSON instead
     * of a redirect.
     */
    @Bean
    RouterFunction<ServerResponse> checkoutDiscountThemeRouters() {
        return SpringdocRouteBuilder.route()
            .POST("/shop/checkout/{contextId}/discount", this::applyDiscount,
                builder -> builder.operationId("ApplyDiscountToCheckout")
                    .tag("Shop")
                    .description("Apply a discount code to the checkout.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("contextId")
                        .required(true)
                        .implementation(String.class)
                    )
                    .requestBody(requestBodyBuilder()
                        .implementation(DiscountCodeRequest.class))
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.OK.value()))
                        .implementation(CheckoutContext.class))
            )
            .DELETE("/shop/checkout/{contextId}/discount", this::removeDiscount,
                builder -> builder.operationId("RemoveDiscountFromCheckout")
                    .tag("Shop")
                    .description("Remove discount from the checkout.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("contextId")
                        .required(true)
                        .implementation(String.class)
                    )
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.OK.value()))
                        .implementation(CheckoutContext.class))
            )
            .build();
    }

    private Mono<ServerResponse> submitCheckout(ServerRequest serverRequest) {
        String contextId = serverRequest.pathVariable("contextId");
        // The form data is bound and checked with the shared Validator; errors become
        // RequestBodyValidationException before the session is read.
        return serverRequest.bind(CheckoutSubmitRequest.class)
            .flatMap(form -> {
                // Validate the form
                var errors = validator.validateObject(form);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(form);
            })
            .flatMap(form -> serverRequest.session()
                .flatMap(session -> {
                    CheckoutContext checkoutContext =
                        CheckoutService.getCheckoutContextFromSession(session);
                    // A missing context, or one whose id differs from the path (for example path
                    // id b1 while the session holds a2), gets a 302 redirect to the cart instead
                    // of an error.
                    if (checkoutContext == null
                        || !Objects.equals(contextId, checkoutContext.getId())) {
                        return ServerResponse.status(HttpStatus.FOUND)
                            .location(URI.create("/shop/cart"))
                            .build();
                    }
                    // The form choices are copied onto the session context before the price check,
                    // so the recalculation and the order both work from a context that already
                    // holds them.
                    checkoutContext.setSelectedAddressId(form.selectedAddressId());
                    checkoutContext.setCustomerNotes(form.customerNotes());
                    checkoutContext.setUserAddress(form.userAddress());
                    // The steps run in a fixed order: price check, customer, order creation,
                    // context cleanup, redirect. An error in any step stops the later ones, so no
                    // order is created when the price differs or the user is not authenticated.
                    return checkIfPriceChanged(checkoutContext)
                        .then(resolveCustomer())
                        // Submit the order
                        .flatMap(customer -> orderService.createOrder(
                            customer.getId(),
                            checkoutContext
                        ))
                        .doOnNext(orderCreateResponse -> {
                            if (log.isDebugEnabled()) {
                                log.debug("Created order: {}", orderCreateResponse);
                            }
                        })
                        .flatMap(orderCreateResponse ->
                            checkoutService.cleanUpContext(serverRequest.exchange(), checkoutContext)
                                .thenReturn(orderCreateResponse)
                        )
                        // redirect to the order page if already paid, otherwise to the payment page
                        .flatMap(orderCreateResponse -> {
                            // A paid order goes to the customer's order page and any other order
                            // goes to payment; for order code X the 302 location is
                            // /uc/shop/orders/X when paid and /shop/order/X/payments otherwise.
                            boolean isPaid =
                                orderCreateResponse.order().paymentStatus()
                                    == Order.OrderPaymentStatus.PAID;
                            URI location = isPaid
                                ? UriComponentsBuilder.fromPath(
                                    "/uc/shop/orders/{orderCode}")
                                .build(orderCreateResponse.order().orderCode())
                                : UriComponentsBuilder.fromPath(
                                    "/shop/order/{orderCode}/payments")
                                .build(orderCreateResponse.order().orderCode());
                            return ServerResponse.status(HttpStatus.FOUND)
                                .location(location)
                                .build();
                        });
                }));
    }

    private Mono<Void> checkIfPriceChanged(CheckoutContext checkoutContext) {
        // Recalculates from the current context and keeps the new result only if equals() matches
        // the result already stored on the context. A mismatch, or an empty calculation, leaves
        // the chain empty and raises the price-changed BadRequestException; for example, a stored
        // total of 100 against a recalculated 95 fails.
        return checkoutService.calculate(checkoutContext)
            .filter(calculateResult -> Objects.equals(
                calculateResult,
                checkoutContext.getCalculateResult()
            ))
            .switchIfEmpty(Mono.error(new BadRequestException(
                "problemDetail.ecommerce.checkout.priceChanged",
                null,
                "The price has changed, please review your order before submitting."
            )))
            .then();
    }

    private Mono<Customer> resolveCustomer() {
        // Requires a signed-in user. A false authentication flag, an empty username or an empty
        // customer all reach switchIfEmpty and give the authentication-required error; otherwise
        // the customer is ensured from the username.
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.checkout.authenticationRequired",
                null,
                "Customer must be authenticated to submit checkout."
            )));
    }

    private Mono<ServerResponse> renderCheckoutPage(ServerRequest serverRequest) {
        String contextId = serverRequest.pathVariable("contextId");
        return serverRequest.session()
            .flatMap(session -> {
                CheckoutContext checkoutContext =
                    CheckoutService.getCheckoutContextFromSession(session);
                // Same context check as submit: a missing or mismatched context redirects to the
                // cart with 302.
                if (checkoutContext == null
                    || !Objects.equals(contextId, checkoutContext.getId())) {
                    return ServerResponse.status(HttpStatus.FOUND)
                        .location(URI.create("/shop/cart"))
                        .build();
                }
                // The payment methods for the context's sales channel are collected into one list
                // before rendering, so the template gets the whole list at once; an empty list
                // still renders the page.
                return paymentMethodService.listBySalesChannelPublic(
                    checkoutContext.getSalesChannelId(),
                    serverRequest.exchange()
                )
                    .collectList()
                    .flatMap(paymentMethods -> ServerResponse.ok()
                        .render("shop/checkout", Map.of(
                            "context", checkoutContext,
                            "paymentMethods", paymentMethods
                        ))
                    );
            });
    }

    /**
     * Chain: bind and validate the form, resolve the sales channel, create a context with the
     * optional customer, stamp the channel id on it, save it in the session, then redirect with
     * 302 to /shop/checkout/{id}. For example, context id c1 leads to /shop/checkout/c1. A missing
     * channel fails with the cannot-resolve-sales-channel bad request.
     */
    private Mono<ServerResponse> prepareCheckout(ServerRequest serverRequest) {
        // Binds the form data and runs both the shared Validator and the form's own validator; the
        // helper decides what happens when they report errors. The channel id is set on the
        // created context before it is saved to the session, so the saved context carries it.
        return BindUtils.bindAndValidate(PrepareCheckoutRequest.class,
            webDataBinder -> webDataBinder.addValidators(
                validator,
                PrepareCheckoutRequest.PrepareCheckoutFormValidator.INSTANCE
            ), serverRequest.exchange()
        )
            .flatMap(request -> salesChannelResolver.resolve(serverRequest.exchange())
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.cannotResolveSalesChannel",
                    null,
                    "Cannot resolve sales channel from the request. Please ensure that the"
                        + " request contains valid sales channel information."
                )))
                .flatMap(salesChannel -> resolveAuthenticatedCustomerId()
                    .flatMap(optionalCustomerId -> checkoutService.createContext(
                        optionalCustomerId.orElse(null),
                        request
                    ))
                    .doOnNext(context -> context.setSalesChannelId(salesChannel.getId())))
            )
            .flatMap(context -> serverRequest.session()
                .doOnNext(
                    session -> CheckoutService.saveCheckoutContextToSession(session, context))
                .thenReturn(context)
            )
            .flatMap(context -> ServerResponse.status(HttpStatus.FOUND)
                .location(URI.create("/shop/checkout/" + context.getId()))
                .build());
    }

    private Mono<Optional<Long>> resolveAuthenticatedCustomerId() {
        // Unlike resolveCustomer, this accepts anonymous visitors: an empty result at any step
        // becomes Optional.empty, and prepare then passes null as the customer id.
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId)
                .map(Customer::getId)
                .map(Optional::of))
            .defaultIfEmpty(Optional.empty());
    }

    private Mono<ServerResponse> applyDiscount(ServerRequest request) {
        String contextId = request.pathVariable("contextId");
        // The discount code arrives as a JSON body and is read before the session.
        return request.bodyToMono(DiscountCodeRequest.class)
            .flatMap(body -> request.session()
                .flatMap(session -> {
                    CheckoutContext context = CheckoutService.getCheckoutContextFromSession(session);
                    // Unlike the page and submit routes, a missing or mismatched context produces
                    // a context-not-found bad request instead of a redirect.
                    if (context == null || !Objects.equals(contextId, context.getId())) {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.checkout.contextNotFound",
                            null,
                            "Checkout context not found in session."
                        ));
                    }
                    // The code is stored as given and the service's calculation decides its
                    // effect. The new result is stored on the context, and the session save runs
                    // through fromRunnable only after the calculation completes; the updated
                    // context is then returned.
                    context.setDiscountCode(body.code());
                    return checkoutService.calculate(context)
                        .doOnNext(context::setCalculateResult)
                        .then(Mono.fromRunnable(
                            () -> CheckoutService.saveCheckoutContextToSession(session, context)))
                        .thenReturn(context);
                }))
            .flatMap(ctx -> ServerResponse.ok().bodyValue(ctx));
    }

    private Mono<ServerResponse> removeDiscount(ServerRequest request) {
        String contextId = request.pathVariable("contextId");
        return request.session()
            .flatMap(session -> {
                CheckoutContext context = CheckoutService.getCheckoutContextFromSession(session);
                if (context == null || !Objects.equals(contextId, context.getId())) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.checkout.contextNotFound",
                        null,
                        "Checkout context not found in session."
                    ));
                }
                // Clearing the code and running the same recalculate-and-save sequence keeps the
                // stored result in step with what the submit price check compares against.
                context.setDiscountCode(null);
                return checkoutService.calculate(context)
                    .doOnNext(context::setCalculateResult)
                    .then(Mono.fromRunnable(
                        () -> CheckoutService.saveCheckoutContextToSession(session, context)))
                    .thenReturn(context);
            })
            .flatMap(ctx -> ServerResponse.ok().bodyValue(ctx));
    }

    /**
     * JSON body of the apply-discount route, holding only the discount code.
     */
    record DiscountCodeRequest(String code) {
    }

    // Cache a positive license check for one minute; negative results and errors are not cached.
    private final Mono<Boolean> checkLicense = CheckLicense.hasLicensedMono(
            "product-halo-commercial"
        ).cache(licensed -> licensed ? Duration.ofMinutes(1) : Duration.ZERO,
                t -> Duration.ZERO,
                () -> Duration.ofMinutes(1));
}
