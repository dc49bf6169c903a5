/*
 * Serves user-center routes that read and change a checkout context kept in the web session: fetch
 * it, update it from a submitted body, set or clear a discount code, and set the chosen customer
 * coupon ids. Each handler loads the context from the session and requires its id to equal the
 * contextId path variable, failing with a BadRequestException otherwise. The changing handlers
 * then run checkoutService.calculate, store its result on the context and save the context back
 * into the session, in that order, so the saved context carries the latest calculation. Responses
 * come from toResponse, which joins the context's items with their product variants and products
 * loaded in batches.
 */
package run.halo.app.ecommerce.router.uc;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CheckoutContextResponse;
import run.halo.app.ecommerce.model.CheckoutItemResponse;
import run.halo.app.ecommerce.model.CheckoutSubmitRequest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductVariantResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * UC router for checkout operations.
 */
@Component
@RequiredArgsConstructor
class CheckoutUcRouter implements CustomEndpoint {

    private final CheckoutService checkoutService;
    private final ProductVariantRepository productVariantRepository;
    private final ProductRepository productRepository;
    /**
     * Used only by updateCheckoutContext to check the submitted body before the session context is
     * touched.
     */
    private final Validator validator;
    private final DiscountService discountService;
    private final CouponService couponService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All five routes carry this tag, so the generated OpenAPI docs group them together.
        var tag = "EcommerceCheckoutUc";
        return SpringdocRouteBuilder.route()
            .GET("/checkout/{contextId}", this::getCheckoutContext, builder -> builder
                .operationId("getCheckoutContextById")
                .tag(tag)
                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("contextId")
                    .in(io.swagger.v3.oas.annotations.enums.ParameterIn.PATH)
                    .description("The ID of the checkout context")
                    .required(true)
                    .implementation(String.class)
                )
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementation(CheckoutContextResponse.class)
                )
            )
            .PUT("/checkout/{contextId}", this::updateCheckoutContext, builder -> builder
                .operationId("updateCheckoutContext")
                .tag(tag)
                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("contextId")
                    .in(io.swagger.v3.oas.annotations.enums.ParameterIn.PATH)
                    .description("The ID of the checkout context")
                    .required(true)
                    .implementation(String.class)
                )
                .requestBody(
                    org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                        .implementation(CheckoutSubmitRequest.class))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementation(CheckoutContextResponse.class)
                )
            )
            .PUT("/checkout/{contextId}/discount", this::applyDiscount, builder -> builder
                .operationId("applyDiscountToCheckout")
                .tag(tag)
                .description("Apply a discount code to the checkout.")
                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("contextId")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class)
                )
                .requestBody(
                    org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                        .implementation(DiscountCodeRequest.class)
                )
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementation(CheckoutContextResponse.class)
                )
            )
            .DELETE("/checkout/{contextId}/discount", this::removeDiscount, builder -> builder
                .operationId("removeDiscountFromCheckout")
                .tag(tag)
                .description("Remove discount from the checkout.")
                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("contextId")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class)
                )
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementation(CheckoutContextResponse.class)
                )
            )
            .PUT("/checkout/{contextId}/coupons", this::applyCoupons, builder -> builder
                .operationId("applyCouponsToCheckout")
                .tag(tag)
                .description("Apply coupons to the checkout. "
                    + "Supports partial-failure mode — rejected coupons are returned with reason "
                    + "codes.")
                .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("contextId")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(String.class)
                )
                .requestBody(
                    org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                        .implementation(ApplyCouponsRequest.class)
                )
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementation(CheckoutContextResponse.class)
                )
            )
            .build();
    }

    /**
     * Validates the body, applies it to the session context, recalculates and saves, then answers
     * 204 with no body; unlike the discount and coupon routes it returns no rebuilt response, so
     * new totals are only visible through a later GET.
     */
    private Mono<ServerResponse> updateCheckoutContext(ServerRequest serverRequest) {
        String contextId = serverRequest.pathVariable("contextId");
        return serverRequest.bodyToMono(CheckoutSubmitRequest.class)
            .flatMap(body -> {
                // validateObject gathers every constraint failure into one Errors object, which
                // becomes a single RequestBodyValidationException.
                Errors errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> serverRequest.session()
                .flatMap(session -> {
                    // The instanceof test also covers a null session value, which takes the
                    // not-found branch below, as does any value that is not a CheckoutContext.
                    var checkoutContextObject =
                        CheckoutService.getCheckoutContextFromSession(session);
                    if (checkoutContextObject instanceof CheckoutContext context) {
                        // For example, path id "abc" against a session context with id "xyz" fails
                        // here before any field of the context is changed.
                        if (!Objects.equals(context.getId(), contextId)) {
                            return Mono.error(() -> new BadRequestException(
                                "problemDetail.ecommerce.checkout.contextIdNotMatch",
                                null,
                                "Checkout context ID does not match the session context."
                            ));
                        }
                        // The body is applied before calculate so the calculation sees the
                        // submitted values.
                        body.apply(context);
                        // If calculate emits no value, doOnNext is skipped and the previous
                        // calculateResult stays, but the context is still saved.
                        return checkoutService.calculate(context)
                            .doOnNext(context::setCalculateResult)
                            .then(Mono.fromRunnable(() ->
                                CheckoutService.saveCheckoutContextToSession(session, context)));
                    } else {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.checkout.contextNotFoundInSession",
                            null,
                            "Checkout context not found in session."
                        ));
                    }

                })
            )
            .then(ServerResponse.noContent().build());
    }

    /**
     * Read-only: nothing is recalculated or saved, so calculateResult in the response is whatever
     * the last changing call stored.
     */
    private Mono<ServerResponse> getCheckoutContext(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.session()
            .flatMap(session -> {
                var checkoutContext = CheckoutService.getCheckoutContextFromSession(session);
                if (checkoutContext != null
                    && Objects.equals(contextId, checkoutContext.getId())) {
                    var response = toResponse(checkoutContext);
                    // body(Publisher, Class) lets toResponse's repository lookups run while the
                    // response body is written.
                    return ServerResponse.ok().body(response, CheckoutContextResponse.class);
                }
                return Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.contextNotFoundOrIdMismatch",
                    null,
                    "Checkout context not found or does not match the context ID."
                ));
            });
    }

    /**
     * Uses two batched queries instead of one per item: all variant ids in one findAllById call,
     * then the product ids of the found variants in a second, each collected into a map keyed by
     * id.
     */
    private Mono<CheckoutContextResponse> toResponse(CheckoutContext checkoutContext) {
        // The Set removes duplicates, so two items for variant 7 put id 7 into the query once.
        var productVariantIds = checkoutContext.getItems().stream()
            .map(VerifiedCheckoutItem::getProductVariantId)
            .collect(Collectors.toSet());

        return productVariantRepository.findAllById(productVariantIds)
            .collectMap(ProductVariant::getId)
            .flatMap(variantMap -> {
                var productIds = variantMap.values().stream()
                    .map(ProductVariant::getProductId)
                    .collect(Collectors.toSet());
                return productRepository.findAllById(productIds)
                    .collectMap(Product::getId)
                    .map(productMap -> {
                        var items = checkoutContext.getItems().stream()
                            .filter(item -> variantMap.containsKey(item.getProductVariantId()))
                            .map(item -> {
                                var variant = variantMap.get(item.getProductVariantId());
                                // A variant whose product is not found yields null here, and that
                                // null is passed to ProductResponse.mapProduct.
                                var product = productMap.get(variant.getProductId());
                                return CheckoutItemResponse.builder()
                                    .productVariant(
                                        ProductVariantResponse.toResponse(variant)
                                    )
                                    .product(
                                        ProductResponse.mapProduct(product)
                                    )
                                    .quantity(item.getQuantity())
                                    .selectedShippingRateId(item.getSelectedShippingRateId())
                                    .price(item.getPrice())
                                    .build();
                            })
                            .toList();
                        // Context-level fields are copied as stored; toResponse never
                        // recalculates.
                        return CheckoutContextResponse.builder()
                            .id(checkoutContext.getId())
                            .items(items)
                            .isShippingRequired(checkoutContext.getIsShippingRequired())
                            .source(checkoutContext.getSource())
                            .selectedAddressId(checkoutContext.getSelectedAddressId())
                            .userAddress(checkoutContext.getUserAddress())
                            .calculateResult(checkoutContext.getCalculateResult())
                            .build();
                    });
            });
    }

    /**
     * Body of the discount route; the code replaces any discount code already on the context.
     */
    private record DiscountCodeRequest(String code) {
    }

    /**
     * Body of the coupon route; the list replaces the context's coupon ids rather than adding to
     * them, and a missing field stores null.
     */
    record ApplyCouponsRequest(List<Long> customerCouponIds) {
    }

    /**
     * Sets the discount code, recalculates and saves, then answers 200 with the rebuilt context
     * response.
     */
    private Mono<ServerResponse> applyDiscount(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.bodyToMono(DiscountCodeRequest.class)
            .flatMap(body -> serverRequest.session()
                .flatMap(session -> {
                    var context = CheckoutService.getCheckoutContextFromSession(session);
                    if (context != null && Objects.equals(contextId, context.getId())) {
                        // The code is not checked here; whatever value arrives, including null or
                        // empty, is stored and passed to calculate.
                        context.setDiscountCode(body.code());
                        return checkoutService.calculate(context)
                            .doOnNext(context::setCalculateResult)
                            .then(Mono.fromRunnable(() ->
                                CheckoutService.saveCheckoutContextToSession(session, context)))
                            .thenReturn(context);
                    }
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.checkout.contextNotFound",
                        null,
                        "Checkout context not found in session."
                    ));
                })
            )
            .flatMap(ctx -> toResponse(ctx)
                .flatMap(resp -> ServerResponse.ok().bodyValue(resp)));
    }

    /**
     * Reads no body: it sets the discount code to null and then follows the same recalculate, save
     * and respond steps as applyDiscount.
     */
    private Mono<ServerResponse> removeDiscount(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.session()
            .flatMap(session -> {
                var context = CheckoutService.getCheckoutContextFromSession(session);
                if (context != null && Objects.equals(contextId, context.getId())) {
                    context.setDiscountCode(null);
                    return checkoutService.calculate(context)
                        .doOnNext(context::setCalculateResult)
                        .then(Mono.fromRunnable(() ->
                            CheckoutService.saveCheckoutContextToSession(session, context)))
                        .thenReturn(context);
                }
                return Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.checkout.contextNotFound",
                    null,
                    "Checkout context not found in session."
                ));
            })
            .flatMap(ctx -> toResponse(ctx)
                .flatMap(resp -> ServerResponse.ok().bodyValue(resp)));
    }

    /**
     * Stores the submitted coupon ids, recalculates, saves and answers 200 with the rebuilt
     * context response; this handler rejects no coupon itself, and any outcome per coupon can only
     * come from what calculate stores in calculateResult.
     */
    private Mono<ServerResponse> applyCoupons(ServerRequest serverRequest) {
        var contextId = serverRequest.pathVariable("contextId");
        return serverRequest.bodyToMono(ApplyCouponsRequest.class)
            .flatMap(body -> serverRequest.session()
                .flatMap(session -> {
                    var context = CheckoutService.getCheckoutContextFromSession(session);
                    if (context != null && Objects.equals(contextId, context.getId())) {
                        context.setCustomerCouponIds(body.customerCouponIds());
                        return checkoutService.calculate(context)
                            .doOnNext(context::setCalculateResult)
                            .then(Mono.fromRunnable(() ->
                                CheckoutService.saveCheckoutContextToSession(session, context)))
                            .thenReturn(context);
                    }
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.checkout.contextNotFound",
                        null,
                        "Checkout context not found in session."
                    ));
                })
            )
            .flatMap(ctx -> toResponse(ctx)
                .flatMap(resp -> ServerResponse.ok().bodyValue(resp)));
    }
}
