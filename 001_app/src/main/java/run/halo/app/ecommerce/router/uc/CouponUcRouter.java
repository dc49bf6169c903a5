/*
 * Serves three user-center coupon routes for the signed-in customer: list coupons they can claim,
 * claim one by id, and list the coupons they already hold. Each handler first runs
 * resolveCustomer, which requires an authenticated user and maps the username to a customer
 * record, failing with a BadRequestException otherwise. The customer's id then goes to
 * CouponService. Both list routes ask for one page of Integer.MAX_VALUE rows and send only the
 * page content, so clients get a plain JSON array with no paging metadata.
 */
package run.halo.app.ecommerce.router.uc;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.model.CustomerCouponResponse;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;

@Component
@RequiredArgsConstructor
class CouponUcRouter implements CustomEndpoint {

    private static final String TAG = "EcommerceCouponUc";

    private final CouponService couponService;
    private final CustomerService customerService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/coupons/-/claimable", this::listClaimableCoupons,
                builder -> builder.operationId("listClaimableCouponsUc")
                    .tag(TAG)
                    .description("List claimable coupons for the current customer")
                    .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                        .implementationArray(CouponResponse.class)))
            .POST("/coupons/{id}/claim", this::claimCoupon,
                builder -> builder.operationId("claimCouponUc")
                    .tag(TAG)
                    .description("Claim a coupon")
                    .parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                        .in(ParameterIn.PATH).name("id").required(true)
                        .implementation(Long.class))
                    .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                        .responseCode("200")))
            .GET("/coupons/-/mine", this::listMyCoupons,
                builder -> builder.operationId("listMyCouponsUc")
                    .tag(TAG)
                    .description("List my coupons")
                    .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                        .implementationArray(CustomerCouponResponse.class)))
            .build();
    }

    /**
     * Returns every claimable coupon for the customer in one response, without page parameters.
     */
    private Mono<ServerResponse> listClaimableCoupons(ServerRequest request) {
        return resolveCustomer()
            .flatMap(customer -> {
                // PageRequest.ofSize starts at page 0, so this single huge page holds the whole
                // result.
                var pageable = PageRequest.ofSize(
                    Integer.MAX_VALUE);
                return couponService.listClaimableCoupons(customer.getId(), pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page.getContent()));
    }

    private Mono<ServerResponse> claimCoupon(ServerRequest request) {
        // A non-numeric id makes Long.parseLong throw NumberFormatException before the chain is
        // built.
        var couponId = Long.parseLong(request.pathVariable("id"));
        return resolveCustomer()
            .flatMap(customer -> couponService.claim(couponId, customer.getId()))
            .flatMap(customerCouponId -> ServerResponse.ok().bodyValue(customerCouponId));
    }

    /**
     * Lists the customer's own coupons as one unpaged array, with null passed as the second
     * argument of listCustomerCoupons.
     */
    private Mono<ServerResponse> listMyCoupons(ServerRequest request) {
        return resolveCustomer()
            .flatMap(customer -> {
                var pageable = PageRequest.ofSize(
                    Integer.MAX_VALUE);
                return couponService.listCustomerCoupons(customer.getId(), null, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page.getContent()));
    }

    /**
     * isAuthenticated emitting false is filtered to empty, which switchIfEmpty turns into the
     * authentication error; because switchIfEmpty comes after the flatMap, the same error also
     * fires when no username or customer is emitted.
     */
    private Mono<Customer> resolveCustomer() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.authenticationRequired",
                null, "Customer must be authenticated.")));
    }
}
