/*
 * Serves the storefront's HTML pages. /shop redirects to the product list, and the list page
 * renders a category tree together with a filtered, paged product query. Two detail routes look up
 * a published product, one by numeric ID and one by handle. A detail request loads the product,
 * then fetchProductDetail gathers its published variants, images and optional description in
 * parallel and maps them into one ProductResponse for the "shop/product" template. Models hold
 * Mono and Flux values rather than resolved data, and every route is wrapped in the filter from
 * ShopService.
 */
package run.halo.app.ecommerce.router.theme;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static run.halo.app.ecommerce.entity.Product.ProductStatus.PUBLISHED;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.CorePublisher;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.ecommerce.service.ProductUcService.ProductUcQuery;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class ProductThemeRouter {

    private final ProductRepository productRepository;

    private final ProductCategoryService productCategoryService;

    private final ProductDescriptionRepository descriptionRepository;

    private final ProductImageRepository imageRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductUcService productUcService;

    private final ShopService shopService;

    private final Validator validator;

    @Bean
    RouterFunction<ServerResponse> productThemeRouters() {
        // Local records used only as response schemas in the OpenAPI docs; the handlers pass plain
        // maps whose keys match these record components, not instances of the records.
        record ProductDetailRenderModel(ProductResponse product) {
        }
        record ProductListRenderModel(List<ProductCategoryResponse> categoryTree,
                                      ListResult<ProductResponse> productPage) {
        }

        var tag = "ShopTemplate";
        return SpringdocRouteBuilder.route()
            .GET("/shop", this::renderShopHomePage, builder -> builder
                .operationId("renderShopHomePage")
                .tag(tag)
                .description("Render the shop home page. Currently, we are redirecting to the product listing page.")
                .response(responseBuilder()
                    .responseCode(String.valueOf(HttpStatus.FOUND.value()))
                    .description("Redirect to /shop/products")
                )
            )
            .GET("/shop/products", this::renderProductPage, builder -> {
                builder.operationId("RenderProductListPage")
                    .tag(tag)
                    .response(responseBuilder().implementation(ProductListRenderModel.class));
                // These calls document the paging and query parameters that renderProductPage
                // reads from the request.
                PageableUtils.buildParameters(builder);
                ProductUcQuery.buildParameters(builder);
            })
            .GET("/shop/product/{id:\\d+}", this::renderProductDetailById, builder -> builder
                .operationId("RenderProductDetailPage")
                .tag(tag)
                .parameter(parameterBuilder()
                    .in(PATH)
                    .name("id")
                    .description("Product ID")
                    .required(true)
                    .implementation(Long.class)
                )
                .response(responseBuilder().implementation(ProductDetailRenderModel.class))
            )
            .GET("/shop/products/{handle}", this::renderProductDetailByHandle, builder -> builder
                .operationId("RenderProductDetailPageByHandle")
                .tag(tag)
                .parameter(parameterBuilder()
                    .in(PATH)
                    .name("handle")
                    .description("Product Handle")
                    .required(true)
                    .implementation(String.class)
                )
                .response(responseBuilder().implementation(ProductDetailRenderModel.class))
            )
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * Answers 302 Found with a Location of /shop/products and no body, so /shop has no page of its
     * own.
     */
    private Mono<ServerResponse> renderShopHomePage(ServerRequest serverRequest) {
        return ServerResponse.status(HttpStatus.FOUND)
            .location(URI.create("/shop/products"))
            .build();
    }

    /**
     * Binds request parameters onto a ProductUcQuery and fails with RequestBodyValidationException
     * when the validator reports any error. Only a valid query reaches the product search and the
     * "shop/products" rendering.
     */
    private Mono<ServerResponse> renderProductPage(ServerRequest serverRequest) {
        return serverRequest.bind(ProductUcQuery.class)
            .flatMap(query -> {
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> {
                // Page settings are read from the exchange, with id-descending ordering handed to
                // resolvePageable as its sort argument.
                var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                    Sort.by("id").descending());
                // The Spring Data page is converted into the ListResult shape named in the list
                // render model.
                Mono<ListResult<ProductResponse>> productPage = productUcService.query(query, pageable)
                    .map(ListResult::fromPage);
                Flux<ProductCategoryResponse> categoryTree = productCategoryService.listTree();
                // Both values go into the model as publishers rather than resolved data, under the
                // keys categoryTree and productPage that the list render model names.
                Map<String, CorePublisher<?>> model = Map.of("categoryTree", categoryTree,
                    "productPage", productPage);
                return ServerResponse.ok().render("shop/products", model);
            });
    }

    private Mono<ServerResponse> renderProductDetailById(ServerRequest serverRequest) {
        // The route pattern admits only digits, so letters never get here, but a digit string
        // beyond the long range, such as twenty nines, still makes Long.valueOf throw
        // NumberFormatException.
        var productId = Long.valueOf(serverRequest.pathVariable("id"));
        // Only products with PUBLISHED status match, so an unpublished product and a nonexistent
        // ID both give 404 Not Found.
        return productRepository.findOneByIdAndStatus(productId, PUBLISHED)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND)))
            .flatMap(this::renderProductDetail);
    }

    private Mono<ServerResponse> renderProductDetailByHandle(ServerRequest serverRequest) {
        var handle = serverRequest.pathVariable("handle");
        // Same lookup as by ID but keyed on the handle; this route uses the plural /shop/products
        // prefix, apart from the numeric /shop/product route.
        return productRepository.findOneByHandleAndStatus(handle, PUBLISHED)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND)))
            .flatMap(this::renderProductDetail);
    }

    /**
     * Runs three independent lookups for the product and joins them with Mono.zip; variants are
     * limited to PUBLISHED ones and images arrive in ascending sort order.
     */
    private Mono<ProductResponse> fetchProductDetail(Product product) {
        var productId = product.getId();
        // collectList emits an empty list when nothing matches, so a product with no variants or
        // images still yields a result.
        Mono<List<ProductVariant>> findVariants = productVariantRepository
            .findAllByProductIdAndStatus(productId, ProductVariantStatus.PUBLISHED)
            .collectList();
        Mono<List<ProductImage>> findImages = imageRepository.findByProductIdOrderBySortOrderAsc(productId)
            .collectList();
        // Wrapped in Optional because Mono.zip completes empty when any source is empty; without
        // this, a product with no description would render no product at all.
        Mono<Optional<ProductDescription>> findContent = descriptionRepository.findByProductId(productId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty());
        return Mono.zip(findVariants, findImages, findContent)
            .map(tuple3 -> {
                var variants = tuple3.getT1();
                var images = tuple3.getT2();
                // A missing description reaches mapProduct as null.
                var description = tuple3.getT3().orElse(null);
                return ProductResponse.mapProduct(product, description, images, variants);
            });
    }

    private Mono<? extends ServerResponse> renderProductDetail(Product p) {
        Mono<ProductResponse> getProduct = fetchProductDetail(p);
        // The model carries the unresolved Mono under the key "product", matching the component
        // name in ProductDetailRenderModel.
        Map<String, Mono<ProductResponse>> model = Map.of("product", getProduct);
        return ServerResponse.ok().render("shop/product", model);
    }
}
