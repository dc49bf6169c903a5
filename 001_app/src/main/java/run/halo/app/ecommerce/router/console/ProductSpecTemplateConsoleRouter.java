/*
 * Exposes product spec templates to the console API as four routes: a paged list with an optional
 * keyword, create, update and delete. endpoint() binds each path to a private handler and attaches
 * OpenAPI metadata to it. The handlers read the path id, query parameters or JSON body, validate
 * bodies with the injected Validator, and pass the work to the template service. Path ids go
 * through parseId, which turns a malformed id into a bad-request error before the service is
 * called. Create and update reply 200 with the service's JSON response, and delete replies 204
 * with no body.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.ProductSpecTemplateRequest;
import run.halo.app.ecommerce.model.ProductSpecTemplateResponse;
import run.halo.app.ecommerce.service.ProductSpecTemplateService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Router for product spec template resources in the console API.
 *
 * <p>Provides CRUD operations for product specification templates:</p>
 * <ul>
 *     <li>GET /product-spec-templates - List templates (paged, optional keyword)</li>
 *     <li>POST /product-spec-templates - Create new template</li>
 *     <li>PUT /product-spec-templates/{id} - Update template</li>
 *     <li>DELETE /product-spec-templates/{id} - Delete template</li>
 * </ul>
 *
 * @see ProductSpecTemplateService
 * @see ProductSpecTemplateRequest
 * @see ProductSpecTemplateResponse
 */
@Component
@RequiredArgsConstructor
class ProductSpecTemplateConsoleRouter implements CustomEndpoint {

    /**
     * Shared tag that groups all four operations together in the generated API docs.
     */
    private static final String TAG = "EcommerceProductSpecTemplateConsole";

    /**
     * Does all storage and paging work; each handler passes its parsed inputs here and returns
     * what it publishes.
     */
    private final ProductSpecTemplateService templateService;
    /**
     * Applied by hand in the create and update handlers to the JSON body once it has been bound.
     */
    private final Validator validator;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Uses springdoc's route builder, so the third argument of each route only describes the
        // operation for the docs and does not change how requests are handled.
        return route()
            .GET("product-spec-templates", this::listTemplates, builder -> {
                builder.operationId("listProductSpecTemplates")
                    .description("List product spec templates.")
                    .tag(TAG)
                    .response(responseBuilder().implementation(ProductSpecTemplatePage.class));
                // Adds the shared paging parameters to the list operation's docs; the handler
                // reads paging from the exchange through the same utility class.
                PageableUtils.buildParameters(builder);
                builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("Search keyword for template name")
                    .required(false)
                    .implementation(String.class));
            })
            .POST("product-spec-templates", this::createTemplate, builder -> builder
                .operationId("createProductSpecTemplate")
                .description("Create a new product spec template.")
                .tag(TAG)
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductSpecTemplateRequest.class))))
                .response(responseBuilder().implementation(ProductSpecTemplateResponse.class)))
            .PUT("product-spec-templates/{id}", this::updateTemplate, builder -> builder
                .operationId("updateProductSpecTemplate")
                .description("Update an existing product spec template.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder()
                        .mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductSpecTemplateRequest.class))))
                .response(responseBuilder().implementation(ProductSpecTemplateResponse.class)))
            .DELETE("product-spec-templates/{id}", this::deleteTemplate, builder -> builder
                .operationId("deleteProductSpecTemplate")
                .description("Delete a product spec template.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(Void.class)))
            .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Names the API group and version these routes belong to; the string is parsed into its
        // group part and its version part.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> listTemplates(ServerRequest request) {
        // An absent keyword becomes null and reaches the service as is; for example ?keyword=size
        // gives "size", and no parameter gives null.
        var keyword = request.queryParam("keyword").orElse(null);
        var pageable = PageableUtils.resolvePageable(request.exchange());
        var result = templateService.pageBy(keyword, pageable);
        // Whatever the service publishes is written with status 200 and serialized as a Page.
        return ServerResponse.ok().body(result, Page.class);
    }

    private Mono<ServerResponse> createTemplate(ServerRequest request) {
        // The JSON body is bound first, then validated, then created, and the service response is
        // returned as JSON; an error at any step skips the later steps.
        return request.bodyToMono(ProductSpecTemplateRequest.class)
            .flatMap(body -> {
                // Any field error becomes a RequestBodyValidationException, so the service never
                // receives a body that failed validation.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(templateService::create)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> updateTemplate(ServerRequest request) {
        // The id is parsed before the body is read, so a malformed id fails with a bad request
        // without reading the body or calling the service.
        long id = parseId(request);
        // Same bind and validate sequence as create; the service then gets the path id together
        // with the validated body, so the path decides which template changes.
        return request.bodyToMono(ProductSpecTemplateRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> templateService.update(id, body))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    private Mono<ServerResponse> deleteTemplate(ServerRequest request) {
        long id = parseId(request);
        // The 204 No Content response is built only after the service delete completes; if the
        // service signals an error, that error propagates instead.
        return templateService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    private long parseId(ServerRequest request) {
        try {
            // Any value that Long.parseLong rejects, such as "abc" or "99999999999999999999"
            // (which is past the long range), raises NumberFormatException. It is rethrown as
            // BadRequestException with the spec-template invalid-id message key and "Invalid id"
            // as the default detail.
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException(
                "problemDetail.ecommerce.specTemplate.invalidId", null, "Invalid id");
        }
    }

    /**
     * Page wrapper for Swagger documentation.
     */
    private abstract static class ProductSpecTemplatePage
        implements Page<ProductSpecTemplateResponse> {
    }
}
