/*
 * Exposes coupon administration on the console API as a reactive functional router. endpoint()
 * registers the list, read, create, update and delete routes plus two distribution routes, each
 * with OpenAPI metadata, and hands each one to a private handler. Handlers parse the numeric id
 * from the path and delegate to CouponService, then map the result to an HTTP status. Create,
 * update and manual distribution validate their JSON bodies first. Both distribution handlers turn
 * usernames into customer records through CustomerService before passing customer IDs to
 * CouponService.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.CouponQuery;
import run.halo.app.ecommerce.model.CouponRequest;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Functional router for coupon management in the console API.
 */
@Component
@RequiredArgsConstructor
class CouponConsoleRouter implements CustomEndpoint {

    /**
     * One shared tag, so all seven operations appear under a single group in the generated API
     * docs.
     */
    private static final String TAG = "EcommerceCouponConsole";

    private final CouponService couponService;
    private final CustomerService customerService;
    /**
     * Runs bean validation on decoded request bodies. validateObject returns the collected errors,
     * which the handlers wrap in a RequestBodyValidationException.
     */
    private final Validator validator;

    /**
     * Declares the API group and version for this CustomEndpoint, parsed from a single
     * group/version string.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Builds the route table. In each route call the method reference does the work, and the third
     * argument only feeds the OpenAPI description.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Concrete page type used for the OpenAPI schema of the list response
        class CouponPage extends PageImpl<CouponResponse> {
            public CouponPage(List<CouponResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }

        return route()
            // List coupons
            .GET("/coupons", this::listCoupons, b -> {
                // Documents the paging parameters added by PageableUtils plus the two optional
                // filters, keyword and isEnabled, which are exactly what listCoupons reads.
                b.operationId("listCoupons")
                    .tag(TAG)
                    .description("List all coupons")
                    .response(responseBuilder().implementation(CouponPage.class));
                PageableUtils.buildParameters(b);
                b.parameter(parameterBuilder().in(ParameterIn.QUERY)
                    .name("keyword")
                    .required(false)
                    .implementation(String.class));
                b.parameter(parameterBuilder().in(ParameterIn.QUERY)
                    .name("isEnabled")
                    .required(false)
                    .implementation(Boolean.class));
            })

            // Get coupon by ID
            .GET("/coupons/{id}", this::getCoupon, b -> b.operationId("getCoupon")
                .tag(TAG)
                .description("Get a coupon by ID")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(CouponResponse.class)))

            // Create coupon
            .POST("/coupons", this::createCoupon, b -> b.operationId("createCoupon")
                .tag(TAG)
                .description("Create a coupon")
                .requestBody(requestBodyBuilder().required(true)
                    .implementation(CouponRequest.class))
                .response(responseBuilder().responseCode("201")
                    .implementation(CouponResponse.class)))

            // Update coupon
            .PUT("/coupons/{id}", this::updateCoupon, b -> b.operationId("updateCoupon")
                .tag(TAG)
                .description("Update a coupon")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder().required(true)
                    .implementation(CouponRequest.class))
                .response(responseBuilder().implementation(CouponResponse.class)))

            // Delete coupon
            .DELETE("/coupons/{id}", this::deleteCoupon, b -> b.operationId("deleteCoupon")
                .tag(TAG)
                .description("Delete a coupon")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(
                    responseBuilder().responseCode("204")))

            // Auto distribute coupon
            .POST("/coupons/{id}/auto-distribute", this::autoDistributeCoupon,
                b -> b.operationId("autoDistributeCoupon")
                    .tag(TAG)
                    .description("Auto distribute a coupon to all customers or specified users")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(AutoDistributeRequest.class))
                    .response(
                        responseBuilder().responseCode("204")))

            // Manual distribute coupon
            .POST("/coupons/{id}/manual-distribute", this::manualDistributeCoupon,
                b -> b.operationId("manualDistributeCoupon")
                    .tag(TAG)
                    .description("Manually distribute a coupon to a specific user")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(ManualDistributeRequest.class))
                    .response(
                        responseBuilder().responseCode("201")))

            .build();
    }

    /**
     * Resolves paging from the query string, with id descending as the default sort, so the
     * highest IDs come first when the client gives no sort.
     */
    private Mono<ServerResponse> listCoupons(ServerRequest request) {
        Pageable pageable =
            PageableUtils.resolvePageable(request.exchange(), Sort.by("id").descending());
        String keyword = request.queryParam("keyword").orElse(null);
        String isEnabledParam = request.queryParam("isEnabled").orElse(null);

        // With neither filter present, the unfiltered page call is used instead of building a
        // query.
        if (keyword == null && isEnabledParam == null) {
            return couponService.page(pageable)
                .flatMap(page -> ServerResponse.ok().bodyValue(page));
        }

        // isEnabled stays null when absent, so the query doesn't filter on it. Otherwise
        // Boolean.parseBoolean makes only a case-insensitive "true" into true, so isEnabled=yes
        // filters for disabled coupons.
        CouponQuery query = CouponQuery.builder()
            .keyword(keyword)
            .isEnabled(isEnabledParam != null ? Boolean.parseBoolean(isEnabledParam) : null)
            .build();
        return couponService.page(pageable, query)
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    private Mono<ServerResponse> getCoupon(ServerRequest request) {
        // Long.parseLong throws NumberFormatException for a non-numeric id such as "abc". The same
        // parsing is repeated in every handler that takes a path id.
        long id = Long.parseLong(request.pathVariable("id"));
        return couponService.getById(id)
            .flatMap(coupon -> ServerResponse.ok().bodyValue(coupon));
    }

    /**
     * Validation runs inside the chain, on the decoded body. A failure ends the chain with
     * RequestBodyValidationException before create is called, and success answers 201 with the
     * created coupon.
     */
    private Mono<ServerResponse> createCoupon(ServerRequest request) {
        return request.bodyToMono(CouponRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(couponService::create)
            .flatMap(coupon -> ServerResponse.status(HttpStatus.CREATED)
                .bodyValue(coupon));
    }

    /**
     * The id is parsed before the body is read, so a bad id fails before any decoding. The body is
     * then validated as in createCoupon and passed, with the id, to update.
     */
    private Mono<ServerResponse> updateCoupon(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(CouponRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> couponService.update(id, body))
            .flatMap(coupon -> ServerResponse.ok().bodyValue(coupon));
    }

    private Mono<ServerResponse> deleteCoupon(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        // then() waits for the delete to finish and discards its value. An error from delete skips
        // the 204 and propagates instead.
        return couponService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    /**
     * The body is not run through the validator here. allCustomers alone decides whether the
     * usernames list is used at all.
     */
    private Mono<ServerResponse> autoDistributeCoupon(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(AutoDistributeRequest.class)
            .flatMap(body -> {
                // When allCustomers is true, usernames is ignored and null is passed for the
                // customer IDs.
                if (body.allCustomers()) {
                    return couponService.autoDistribute(id, true, null);
                }
                // A missing usernames list is treated as empty, so autoDistribute is then called
                // with an empty ID list.
                var usernames =
                    body.usernames() == null ? java.util.List.<String>of() : body.usernames();
                // concatMap resolves one username at a time and keeps the input order, so the
                // collected IDs follow the order of the request. Each ensureCustomerByUserId call
                // receives a username string.
                return Flux.fromIterable(usernames)
                    .concatMap(customerService::ensureCustomerByUserId)
                    .map(customer -> customer.getId())
                    .collectList()
                    .flatMap(customerIds -> couponService.autoDistribute(id, false, customerIds));
            })
            .then(ServerResponse.noContent().build());
    }

    /**
     * Validation rejects a blank username. The username is turned into a customer record, and
     * whatever manualDistribute emits is returned as the 201 body.
     */
    private Mono<ServerResponse> manualDistributeCoupon(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(ManualDistributeRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return customerService.ensureCustomerByUserId(body.username());
            })
            .flatMap(customer -> couponService.manualDistribute(id, customer.getId()))
            .flatMap(customerCouponId -> ServerResponse.status(HttpStatus.CREATED)
                .bodyValue(customerCouponId));
    }

    record AutoDistributeRequest(boolean allCustomers, java.util.List<String> usernames) {
    }

    record ManualDistributeRequest(
        @NotBlank
        String username) {
    }
}
