/*
 * Serves the coupon administration HTTP API: paged listing with optional filters, read, create,
 * update, delete, and two distribution actions. endpoint() builds a functional router pairing each
 * path with a handler and springdoc metadata. Each handler parses the path id where present and
 * decodes the body where needed. Create and update run the shared Validator first. Each handler
 * then delegates to CouponService and turns the service Mono into a response with a fixed status.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.CouponQuery;
import run.halo.app.ecommerce.model.CouponRequest;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Spring bean whose Lombok-generated constructor receives both final fields, so the service and
 * validator are injected through it.
 */
@Component
@AllArgsConstructor
class CouponConsoleRouter implements CustomEndpoint {

    /**
     * Shared tag that groups all seven coupon operations in the generated API docs.
     */
    private static final String TAG = "EcommerceCouponConsole";

    private final CouponService couponService;
    /**
     * Used only by createCoupon and updateCoupon to check CouponRequest bodies; the distribution
     * bodies skip it.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // Same group version string as the customer router in this package, so both sets of routes
        // belong to one console API group.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Builds the route table; each customizer lambda only sets documentation and does not affect
     * request handling.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A Class literal cannot carry a type argument, so this local subclass gives the docs a
        // concrete paged type of CouponResponse to name.
        class CouponPage extends PageImpl<CouponResponse> {
            public CouponPage(List<CouponResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        return SpringdocRouteBuilder.route()
            .GET("/coupons", this::listCoupons, builder -> {
                builder.operationId("listCoupons")
                    .tag(TAG)
                    .description("List all coupons")
                    .response(responseBuilder().implementation(CouponPage.class));
                // Adds the shared paging parameters to the docs only; listCoupons reads the actual
                // paging values separately through resolvePageable.
                PageableUtils.buildParameters(builder);
                // Optional in the docs; when absent, listCoupons may take the unfiltered path.
                builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .required(false)
                    .implementation(String.class));
                // Documented as Boolean, but listCoupons reads it as a raw string and parses it
                // itself.
                builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("isEnabled")
                    .required(false)
                    .implementation(Boolean.class));
            })
            .GET("/coupons/{id}", this::getCoupon, builder -> builder
                .operationId("getCoupon")
                .tag(TAG)
                .description("Get a coupon by ID")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(CouponResponse.class)))
            .POST("/coupons", this::createCoupon, builder -> builder
                .operationId("createCoupon")
                .tag(TAG)
                .description("Create a coupon")
                .requestBody(requestBodyBuilder().required(true)
                    .implementation(CouponRequest.class))
                .response(responseBuilder().responseCode("201").implementation(CouponResponse.class)))
            .PUT("/coupons/{id}", this::updateCoupon, builder -> builder
                .operationId("updateCoupon")
                .tag(TAG)
                .description("Update a coupon")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder().required(true)
                    .implementation(CouponRequest.class))
                .response(responseBuilder().implementation(CouponResponse.class)))
            .DELETE("/coupons/{id}", this::deleteCoupon, builder -> builder
                .operationId("deleteCoupon")
                .tag(TAG)
                .description("Delete a coupon")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().responseCode("204")))
            .POST("/coupons/{id}/auto-distribute", this::autoDistributeCoupon, builder -> builder
                .operationId("autoDistributeCoupon")
                .tag(TAG)
                .description("Auto distribute a coupon to all customers or specified customers")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder().required(true)
                    .implementation(AutoDistributeRequest.class))
                .response(responseBuilder().responseCode("204")))
            .POST("/coupons/{id}/manual-distribute", this::manualDistributeCoupon, builder -> builder
                .operationId("manualDistributeCoupon")
                .tag(TAG)
                .description("Manually distribute a coupon to a specific customer")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder().required(true)
                    .implementation(ManualDistributeRequest.class))
                .response(responseBuilder().responseCode("201")))
            .build();
    }

    /**
     * Picks between the unfiltered and filtered page overloads of the service, passing id
     * descending as the sort argument to resolvePageable in both cases.
     */
    private Mono<ServerResponse> listCoupons(ServerRequest request) {
        var pageable = PageableUtils.resolvePageable(request.exchange(),
            Sort.by("id").descending());
        var keyword = request.queryParam("keyword").orElse(null);
        var isEnabledParam = request.queryParam("isEnabled").orElse(null);

        // Only when both parameters are absent is the plain overload used. A present but empty
        // keyword, as in ?keyword=, still takes the filtered path.
        if (keyword == null && isEnabledParam == null) {
            return couponService.page(pageable)
                .flatMap(page -> ServerResponse.ok().bodyValue(page));
        }

        // Boolean.parseBoolean yields true only for "true" in any letter case, so isEnabled=yes
        // becomes false. An absent parameter stays null in the query.
        var query = CouponQuery.builder()
            .keyword(keyword)
            .isEnabled(isEnabledParam != null ? Boolean.parseBoolean(isEnabledParam) : null)
            .build();
        return couponService.page(pageable, query)
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    private Mono<ServerResponse> getCoupon(ServerRequest request) {
        // Long.parseLong throws NumberFormatException for a non-numeric id while the handler runs,
        // before any service call is made.
        var id = Long.parseLong(request.pathVariable("id"));
        // The service result is written unchanged as the 200 body.
        return couponService.getById(id)
            .flatMap(coupon -> ServerResponse.ok().bodyValue(coupon));
    }

    /**
     * Create flow: decode the body, validate it, create the coupon, then reply 201 with the
     * created coupon.
     */
    private Mono<ServerResponse> createCoupon(ServerRequest request) {
        // An empty request body yields an empty Mono, so validation and creation are both skipped.
        return request.bodyToMono(CouponRequest.class)
            .flatMap(body -> {
                // validateObject collects errors without throwing. Any error turns into a
                // RequestBodyValidationException, so couponService.create never sees an invalid
                // body.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                // Valid bodies pass through unchanged to the create step.
                return Mono.just(body);
            })
            .flatMap(couponService::create)
            .flatMap(coupon -> ServerResponse.status(HttpStatus.CREATED)
                .bodyValue(coupon));
    }

    /**
     * Update runs the same validation as create. The coupon id comes from the path and is passed
     * to the service separately from the body.
     */
    private Mono<ServerResponse> updateCoupon(ServerRequest request) {
        // The id is parsed before the body is read, so a malformed id fails without decoding
        // anything.
        var id = Long.parseLong(request.pathVariable("id"));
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

    /**
     * Replies 204 with no body once the delete Mono completes; then() ignores any value it emits.
     */
    private Mono<ServerResponse> deleteCoupon(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // An error from the service propagates in place of the 204.
        return couponService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    /**
     * The body chooses between all customers and a list of ids. No validator runs here, so
     * customerIds reaches the service as decoded, possibly null or empty.
     */
    private Mono<ServerResponse> autoDistributeCoupon(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // then() waits for the whole distribution to finish before sending 204 with no body.
        return request.bodyToMono(AutoDistributeRequest.class)
            .flatMap(body -> couponService.autoDistribute(id, body.allCustomers(),
                body.customerIds()))
            .then(ServerResponse.noContent().build());
    }

    /**
     * The service emits an id for the newly created customer coupon, and that id alone is written
     * as the 201 body.
     */
    private Mono<ServerResponse> manualDistributeCoupon(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // The body is not validated, so a missing customerId is passed to manualDistribute as
        // null.
        return request.bodyToMono(ManualDistributeRequest.class)
            .flatMap(body -> couponService.manualDistribute(id, body.customerId()))
            .flatMap(customerCouponId -> ServerResponse.status(HttpStatus.CREATED)
                .bodyValue(customerCouponId));
    }

    /**
     * allCustomers is a primitive boolean, so an omitted field decodes as false, while customerIds
     * stays null.
     */
    record AutoDistributeRequest(boolean allCustomers, List<Long> customerIds) {}

    /**
     * Boxed Long, so an omitted customerId decodes as null rather than 0.
     */
    record ManualDistributeRequest(Long customerId) {}
}
