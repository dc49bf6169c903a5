/*
 * Exposes three shop JSON endpoints for coupons: listing the coupons the signed-in customer can
 * claim, claiming one by ID, and listing the coupons the customer already holds. Each handler
 * first runs resolveCustomer, which maps the authenticated user to a Customer or fails with a bad
 * request. It then passes that customer's ID to CouponService and writes the emitted result as the
 * response body. Every route is wrapped in the filter supplied by ShopService, so that filter sees
 * each request before any handler does.
 */
package run.halo.app.ecommerce.router.theme;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.model.CustomerCouponResponse;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.util.SecurityUtils;

@Component
@RequiredArgsConstructor
class CouponThemeRouter {

    private final CouponService couponService;

    private final CustomerService customerService;

    private final ShopService shopService;

    @Bean
    RouterFunction<ServerResponse> couponThemeRouters() {
        var tag = "Shop";
        // The filter added at the end wraps all three routes built above it, while the builder
        // lambdas only shape the OpenAPI description and play no part in request handling.
        return SpringdocRouteBuilder.route()
            .GET("/shop/coupons/claimable", this::listClaimableCoupons, builder -> builder
                .operationId("listClaimableCoupons")
                .tag(tag)
                .description("List claimable coupons for the current customer")
                .response(responseBuilder().implementationArray(CouponResponse.class)))
            .POST("/shop/coupons/{id}/claim", this::claimCoupon, builder -> builder
                .operationId("claimCoupon")
                .tag(tag)
                .description("Claim a coupon")
                .parameter(parameterBuilder().in(PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().responseCode("200")))
            .GET("/shop/coupons/mine", this::listMyCoupons, builder -> builder
                .operationId("listMyCoupons")
                .tag(tag)
                .description("List my coupons")
                .response(responseBuilder().implementationArray(CustomerCouponResponse.class)))
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    private Mono<ServerResponse> listClaimableCoupons(ServerRequest request) {
        return resolveCustomer()
            .flatMap(customer -> {
                // A single page of size Integer.MAX_VALUE fetches every claimable coupon at once;
                // only the page content is written, so the client gets a plain array with no
                // paging totals.
                var pageable = PageRequest.ofSize(Integer.MAX_VALUE);
                return couponService.listClaimableCoupons(customer.getId(), pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page.getContent()));
    }

    private Mono<ServerResponse> claimCoupon(ServerRequest request) {
        // Parsed before the reactive chain is built, so a non-numeric id such as "abc" throws
        // NumberFormatException right away instead of reaching the coupon service.
        var couponId = Long.parseLong(request.pathVariable("id"));
        return resolveCustomer()
            .flatMap(customer -> couponService.claim(couponId, customer.getId()))
            .flatMap(customerCouponId -> ServerResponse.ok().bodyValue(customerCouponId));
    }

    private Mono<ServerResponse> listMyCoupons(ServerRequest request) {
        return resolveCustomer()
            .flatMap(customer -> {
                var pageable = PageRequest.ofSize(Integer.MAX_VALUE);
                // Same unbounded single page as listClaimableCoupons, again returning only the
                // content array.
                return couponService.listCustomerCoupons(customer.getId(), null, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page.getContent()));
    }

    /**
     * Emits the Customer that CustomerService returns for the current username. The switchIfEmpty
     * sits after the whole chain, so a false authentication flag, a missing username and an empty
     * result from ensureCustomerByUserId all end in the same BadRequestException with the
     * authenticationRequired problem-detail key.
     */
    private Mono<Customer> resolveCustomer() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername().flatMap(customerService::ensureCustomerByUserId))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.authenticationRequired", null, "Customer must be authenticated."
            )));
    }
}
