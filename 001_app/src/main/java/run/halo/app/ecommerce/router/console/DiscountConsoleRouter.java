/*
 * Serves the console's discount management over HTTP: it lists discounts a page at a time, fetches
 * one, creates one, updates one and deletes one, and documents each operation for the API docs.
 * endpoint() pairs each path and method with a private handler and a springdoc builder lambda. The
 * handlers read the id from the path, validate request bodies with the injected Validator, call
 * DiscountService, and turn its result into a status and body. The two collaborators are final,
 * arrive through the Lombok-generated constructor, and no mutable state is shared between
 * requests.
 */
package run.halo.app.ecommerce.router.console;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import java.util.List;

import lombok.RequiredArgsConstructor;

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
import run.halo.app.ecommerce.model.DiscountRequest;
import run.halo.app.ecommerce.model.DiscountResponse;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class DiscountConsoleRouter implements CustomEndpoint {

    /**
     * Tag shared by all five operations so the generated docs group them under one heading.
     */
    private static final String TAG = "EcommerceDiscountConsole";

    private final DiscountService discountService;

    /**
     * Checked by createDiscount and updateDiscount before a body reaches DiscountService; any
     * errors it reports end the request with a RequestBodyValidationException.
     */
    private final Validator validator;

    /**
     * Returns the same group and version string as OrderConsoleRouter, so discount and order
     * routes are declared under one console API group.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Concrete page type so the API docs can describe the paged response
        class DiscountPage extends PageImpl<DiscountResponse> {
            public DiscountPage(List<DiscountResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        // Each handler reference is paired with a lambda that fills in documentation only;
        // changing a lambda alters the docs, not how requests are handled.
        return SpringdocRouteBuilder.route()
            .GET("/discounts", this::listDiscounts, builder -> {
                builder.operationId("listDiscounts")
                    .tag(TAG)
                    .description("List all discounts")
                    .response(responseBuilder().implementation(DiscountPage.class));
                // The same PageableUtils class supplies resolvePageable in listDiscounts, so the
                // paging parameters documented here and the ones read at request time come from
                // one place.
                PageableUtils.buildParameters(builder);
            })
            .GET("/discounts/{id}", this::getDiscount, builder -> {
                builder.operationId("getDiscount")
                    .tag(TAG)
                    .description("Get a discount by ID")
                    .parameter(parameterBuilder().in(PATH).name("id").required(true).implementation(
                        Long.class))
                    .response(responseBuilder().implementation(DiscountResponse.class));
            })
            .POST("/discounts", this::createDiscount, builder -> {
                builder.operationId("createDiscount")
                    .tag(TAG)
                    .description("Create a discount")
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(DiscountRequest.class))
                    .response(responseBuilder().responseCode("201")
                        .implementation(DiscountResponse.class));
            })
            .PUT("/discounts/{id}", this::updateDiscount, builder -> {
                builder.operationId("updateDiscount")
                    .tag(TAG)
                    .description("Update a discount")
                    .parameter(parameterBuilder().in(PATH).name("id").required(true).implementation(
                        Long.class))
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(DiscountRequest.class))
                    .response(responseBuilder().implementation(DiscountResponse.class));
            })
            .DELETE("/discounts/{id}", this::deleteDiscount, builder -> {
                builder.operationId("deleteDiscount")
                    .tag(TAG)
                    .description("Delete a discount")
                    .parameter(parameterBuilder().in(PATH).name("id").required(true).implementation(
                        Long.class))
                    .response(responseBuilder().responseCode("204"));
            })
            .build();
    }

    private Mono<ServerResponse> listDiscounts(ServerRequest request) {
        // Paging comes from the request exchange, with an id-descending Sort handed to the
        // resolver alongside it; the resulting page is written whole through bodyValue.
        var pageable = PageableUtils.resolvePageable(request.exchange(),
            Sort.by("id").descending());
        return discountService.page(pageable)
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    private Mono<ServerResponse> getDiscount(ServerRequest request) {
        // Long.parseLong throws NumberFormatException for a non-numeric id such as "abc", and it
        // does so before any Mono exists, so the handler throws rather than returning an error
        // signal.
        var id = Long.parseLong(request.pathVariable("id"));
        // If getById completes empty, flatMap has nothing to map and the handler returns an empty
        // Mono with no ok response built.
        return discountService.getById(id)
            .flatMap(discount -> ServerResponse.ok().bodyValue(discount));
    }

    private Mono<ServerResponse> createDiscount(ServerRequest request) {
        // An empty request body yields an empty Mono, so neither validation nor create runs. A
        // body with validation errors becomes an error signal and create is skipped. Otherwise the
        // created discount is returned with status 201.
        return request.bodyToMono(DiscountRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(discountService::create)
            .flatMap(discount -> ServerResponse.status(HttpStatus.CREATED).bodyValue(discount));
    }

    private Mono<ServerResponse> updateDiscount(ServerRequest request) {
        // The id is parsed before the body is read, so a bad id fails the request without
        // consuming the body.
        var id = Long.parseLong(request.pathVariable("id"));
        return request.bodyToMono(DiscountRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> discountService.update(id, body))
            .flatMap(discount -> ServerResponse.ok().bodyValue(discount));
    }

    private Mono<ServerResponse> deleteDiscount(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        // then waits for the delete to finish and drops its value; if delete signals an error, the
        // 204 response is never built.
        return discountService.delete(id)
            .then(ServerResponse.noContent().build());
    }
}
