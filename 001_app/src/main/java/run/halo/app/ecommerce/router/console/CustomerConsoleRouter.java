/*
 * Serves read-only customer endpoints in the console API group: a filtered, paged list and a
 * lookup by id. The list handler binds query parameters into CustomerQuery, validates them with
 * the shared Validator, resolves paging, and asks CustomerService for a page. The detail handler
 * converts the entity returned by the service into CustomerResponse before writing it.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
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
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Spring bean whose Lombok-generated constructor injects the service and validator.
 */
@Component
@AllArgsConstructor
class CustomerConsoleRouter implements CustomEndpoint {

    private static final String TAG = "EcommerceCustomerConsole";

    private final CustomerService customerService;
    /**
     * Used to validate the bound CustomerQuery in listCustomers.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Local subclass that gives the docs a concrete paged type of CustomerResponse, since a
        // Class literal cannot carry a type argument.
        class CustomerPage extends PageImpl<CustomerResponse> {
            public CustomerPage(List<CustomerResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }

        return SpringdocRouteBuilder.route()
            .GET("/customers", this::listCustomers, builder -> {
                builder.operationId("listCustomers")
                    .tag(TAG)
                    .description("List customers.")
                    .response(responseBuilder().implementation(CustomerPage.class));
                // Documents paging parameters only; listCustomers resolves the actual Pageable
                // itself.
                PageableUtils.buildParameters(builder);
                // CustomerQuery declares its own filter parameters for the docs, keeping them next
                // to the fields that bind() fills.
                CustomerQuery.buildParameters(builder);
            })
            .GET("/customers/{id}", this::getCustomer, builder -> builder
                .operationId("getCustomer")
                .tag(TAG)
                .description("Get customer by ID.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .description("Customer ID")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(CustomerResponse.class))
            )
            .build();
    }

    private Mono<ServerResponse> listCustomers(ServerRequest request) {
        // bind() fills CustomerQuery from the request parameters, so filters arrive in the query
        // string rather than a body.
        return request.bind(CustomerQuery.class)
            .flatMap(query -> {
                // Validation failures reuse RequestBodyValidationException even though the values
                // come from query parameters.
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> {
                // The Pageable is resolved only after validation passes, with id descending given
                // as the sort argument.
                var pageable = PageableUtils.resolvePageable(request.exchange(),
                    Sort.by("id").descending());
                return customerService.page(query, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    private Mono<ServerResponse> getCustomer(ServerRequest request) {
        // A non-numeric id throws NumberFormatException while the handler runs, before the service
        // is called.
        var id = Long.parseLong(request.pathVariable("id"));
        // Unlike the coupon router, the service returns an entity here, and
        // CustomerResponse.toResponse converts it. An empty result skips both the mapping and the
        // response.
        return customerService.findById(id)
            .map(CustomerResponse::toResponse)
            .flatMap(customer -> ServerResponse.ok().bodyValue(customer));
    }
}
