/*
 * Serves the console REST API for e-commerce products: listing, reading, creating, updating and
 * deleting, with routes and their OpenAPI descriptions registered in one router function. Create
 * and update share one path: the request body is checked by the bean validator and then by
 * validateRequest, the category is checked, and the product row is saved. Description, images and
 * variants are then synced and the price range recomputed, all in one reactive transaction. Spec
 * templates are upserted after that transaction, a ProductUpdatedEvent is published, and the
 * response is reloaded through ProductConsoleService so both endpoints return the same shape as
 * the read endpoint.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.event.ProductDeletedEvent;
import run.halo.app.ecommerce.event.ProductUpdatedEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.ProductRequest;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.SpecDefinitionPayload;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValuePayload;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.service.ProductSpecTemplateService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Registered as a Spring component so the CustomEndpoint routes are picked up; every collaborator
 * is injected through the Lombok-generated constructor over the final fields.
 */
@Component
@RequiredArgsConstructor
class ProductConsoleRouter implements CustomEndpoint {

    /**
     * Shared OpenAPI tag, so all five operations are grouped together in the generated docs.
     */
    private static final String TAG = "EcommerceProductConsole";
    /**
     * Upper bound on variants per product; validateRequest counts only variants whose requested
     * status is not ARCHIVED against it.
     */
    private static final int MAX_PRODUCT_VARIANTS = 500;

    private final ProductRepository productRepository;

    private final ProductCategoryRepository productCategoryRepository;

    private final ProductDescriptionRepository productDescriptionRepository;

    private final ProductImageRepository productImageRepository;

    private final ProductVariantRepository productVariantRepository;

    /**
     * Each write handler builds its own TransactionalOperator from this manager instead of holding
     * a shared one.
     */
    private final ReactiveTransactionManager txManager;

    private final ProductConsoleService productConsoleService;

    private final ProductSpecTemplateService templateService;

    /**
     * Used only for the bulk status update in updateVariantStatus, which is a single query rather
     * than a load-and-save per row.
     */
    private final R2dbcEntityTemplate entityTemplate;

    private final Validator validator;

    private final ApplicationEventPublisher eventPublisher;

    /**
     * Maps the five product routes to their handlers and attaches operation ids, path parameters,
     * request bodies and response schemas for the API docs.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("products", this::listProducts, builder -> {
                builder.operationId("listEcommerceProducts")
                    .description("List products.")
                    .tag(TAG)
                    .response(responseBuilder().implementation(ProductConsolePage.class));
                // Adds the paging and sorting query parameters to the list operation's docs, then
                // the filter parameters defined by the query type.
                PageableUtils.buildParameters(builder);
                ProductConsoleService.ProductConsoleQuery.buildParameters(builder);
            })
            .GET("products/{id}", this::getProduct, builder -> builder
                .operationId("getEcommerceProduct")
                .description("Get a single product by ID.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(ProductResponse.class)))
            .POST("products", this::createProduct, builder -> builder
                .operationId("createEcommerceProduct")
                .description("Create a new product.")
                .tag(TAG)
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductRequest.class))))
                .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}", this::updateProduct, builder -> builder
                .operationId("updateEcommerceProduct")
                .description("Update an existing product.")
                .tag(TAG)
                .parameter(parameterBuilder().in(ParameterIn.PATH).name("id").required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductRequest.class))))
                .response(responseBuilder().implementation(ProductResponse.class)))
            .DELETE("products/{id}", this::deleteProduct, builder -> builder
                .operationId("deleteEcommerceProduct")
                .description("Delete a product and its related resources.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(Void.class)))
            .build();
    }

    /**
     * Places these routes under the console e-commerce API group and version.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Binds query-string parameters into a ProductConsoleQuery, rejects it with
     * RequestBodyValidationException if the validator reports errors, and otherwise passes it with
     * the resolved pageable to the service.
     */
    private Mono<ServerResponse> listProducts(ServerRequest serverRequest) {
        var queryProducts = serverRequest.bind(ProductConsoleService.ProductConsoleQuery.class)
            .flatMap(query -> {
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> {
                // When the request gives no sort, results are ordered by id descending, so the
                // most recently inserted products come first.
                var pageable =
                    PageableUtils.resolvePageable(serverRequest.exchange(), Sort.by("id").descending());
                return productConsoleService.query(query, pageable);
            });
        // A ParameterizedTypeReference keeps the generic Page<ProductResponse> type for body
        // encoding.
        return ServerResponse.ok().body(queryProducts,
            new ParameterizedTypeReference<Page<ProductResponse>>() {
            });
    }

    private Mono<ServerResponse> getProduct(ServerRequest request) {
        // parseId throws synchronously, so a non-numeric id fails before any reactive pipeline is
        // built.
        var id = parseId(request);
        var getProduct = productConsoleService.getById(id);
        return ServerResponse.ok().body(getProduct, ProductResponse.class);
    }

    /**
     * Reads the JSON body, runs bean validation, delegates to the model-level createProduct, and
     * answers 201 Created with the reloaded product.
     */
    private Mono<ServerResponse> createProduct(ServerRequest request) {
        return request.bodyToMono(ProductRequest.class)
            .flatMap(requestModel -> {
                var errors = validator.validateObject(requestModel);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(requestModel);
            })
            .flatMap(body -> createProduct(body).flatMap(response ->
                ServerResponse.status(HttpStatus.CREATED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)
            ));
    }

    /**
     * validateRequest runs first and throws directly instead of returning an error Mono. The
     * category check then gates the rest, and Mono.defer delays building the entity until that
     * check has completed without error.
     */
    private Mono<ProductResponse> createProduct(ProductRequest requestModel) {
        validateRequest(requestModel);

        return ensureCategoryExists(requestModel.categoryId())
            .then(Mono.defer(() -> {
                // The cover is the first non-blank image URL, which is also the image that
                // syncImages stores with sortOrder 0.
                var cover = deriveCoverImageUrl(requestModel);
                // A missing spec definition leaves the column null rather than holding an empty
                // definition.
                var specDefinition = Optional.ofNullable(requestModel.specDefinition())
                    .map(SpecDefinitionPayload::to)
                    .map(SpecDefinitions::create)
                    .orElse(null);
                var product = Product.builder()
                    .title(requestModel.title())
                    .handle(requestModel.handle())
                    .description(requestModel.description())
                    .coverImageUrl(cover)
                    .productType(requestModel.productType())
                    .specDefinition(specDefinition)
                    .categoryId(requestModel.categoryId())
                    .status(requestModel.status())
                    .externalLinkUrl(requestModel.productType() == Product.ProductType.EXTERNAL
                        ? requestModel.externalLinkUrl() : null)
                    .externalLinkButtonText(requestModel.productType() == Product.ProductType.EXTERNAL
                        ? requestModel.externalLinkButtonText() : null)
                    .build();
                // Saving the product, syncing its associations and recomputing the price range
                // share this transaction, so a failed variant check rolls back the product row as
                // well.
                var tx = TransactionalOperator.create(txManager);
                return productRepository.save(product)
                    .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                        .then(updatePriceRange(saved)))
                    .as(tx::transactional)
                    .flatMap(saved -> upsertSpecTemplates(saved)
                        .thenReturn(saved));
            }))
            .doOnNext(updated -> eventPublisher.publishEvent(new ProductUpdatedEvent(this, updated.getId())))
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    /**
     * Same flow as creation but for an existing id: parse the path id, validate the body, update,
     * and answer 200 with the reloaded product.
     */
    private Mono<ServerResponse> updateProduct(ServerRequest request) {
        var id = parseId(request);
        return request.bodyToMono(ProductRequest.class)
            .flatMap(requestModel -> {
                var errors = validator.validateObject(requestModel);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(requestModel);
            })
            .flatMap(body -> updateProduct(id, body)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)
                ));
    }

    /**
     * Unlike creation, the product is loaded first and a missing id becomes NotFoundException. The
     * handle is never reassigned here, so it keeps the value it was created with.
     */
    private Mono<ProductResponse> updateProduct(Long id, ProductRequest requestModel) {
        validateRequest(requestModel);
        var tx = TransactionalOperator.create(txManager);

        // The category check still runs before the lookup, so an unknown category is reported even
        // when the product id also does not exist.
        return ensureCategoryExists(requestModel.categoryId())
            .then(productRepository.findById(id)
                .switchIfEmpty(Mono.error(
                    () -> new NotFoundException("problemDetail.ecommerce.product.notFound", null,
                        "Product not found")))
                .flatMap(existing -> {
                    var cover = deriveCoverImageUrl(requestModel);
                    // Unlike the create path, the spec definition is converted without an Optional
                    // guard, so the stored value always comes from SpecDefinitions.create on the
                    // request's payload.
                    var specDefinition =
                        SpecDefinitions.create(SpecDefinitionPayload.to(requestModel.specDefinition()));

                    existing.setTitle(requestModel.title());
                    existing.setDescription(requestModel.description());
                    existing.setCoverImageUrl(cover);
                    existing.setProductType(requestModel.productType());
                    existing.setSpecDefinition(specDefinition);
                    existing.setCategoryId(requestModel.categoryId());
                    existing.setStatus(requestModel.status());
                    existing.setExternalLinkUrl(
                        requestModel.productType() == Product.ProductType.EXTERNAL
                            ? requestModel.externalLinkUrl() : null);
                    existing.setExternalLinkButtonText(
                        requestModel.productType() == Product.ProductType.EXTERNAL
                            ? requestModel.externalLinkButtonText() : null);

                    // The returned entity carries the id used by the association sync and price
                    // recomputation that follow.
                    return productRepository.save(existing);
                })
                .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                    .then(updatePriceRange(saved)))
                .as(tx::transactional)
                .flatMap(saved -> upsertSpecTemplates(saved)
                    .thenReturn(saved)))
            .doOnNext(updated -> eventPublisher.publishEvent(new ProductUpdatedEvent(this, updated.getId())))
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    /**
     * Takes the spec list held in the product's JSON column, or an empty list when there is none,
     * and lets the template service upsert matching templates.
     */
    @SuppressWarnings("unchecked")
    private Mono<Void> upsertSpecTemplates(Product product) {
        var specs = Optional.ofNullable(product.getSpecDefinition())
            .map(DefaultJsonColumn::getData)
            .orElse(List.of());
        return templateService.upsertFromProductSpec(specs);
    }

    /**
     * Loads the product to raise NotFoundException for unknown ids, then removes its description,
     * images and variants concurrently before deleting the product row, all in one transaction.
     */
    private Mono<ServerResponse> deleteProduct(ServerRequest request) {
        var id = parseId(request);
        var tx = TransactionalOperator.create(txManager);

        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("problemDetail.ecommerce.product.notFound", null,
                    "Product not found")))
            .flatMap(product ->
                Mono.when(
                        productDescriptionRepository.deleteByProductId(id),
                        productImageRepository.deleteByProductId(id),
                        productVariantRepository.deleteByProductId(id)
                    )
                    .then(productRepository.deleteById(id))
                    .as(tx::transactional)
            )
            .onErrorMap(DataIntegrityViolationException.class,
                t -> new DeleteConstraintException())
            .doOnSuccess(v -> eventPublisher.publishEvent(new ProductDeletedEvent(this, id)))
            .then(ServerResponse.noContent().build());
    }

    /**
     * Runs the three sync steps concurrently and completes when all finish. An error from any of
     * them fails the whole call and, through the caller, the transaction.
     */
    private Mono<Void> syncAssociations(Long productId, ProductRequest requestModel) {
        return Mono.when(
            syncDescription(productId, requestModel.content()),
            syncImages(productId, requestModel.images()),
            syncProductVariants(productId, requestModel.productVariants())
        );
    }

    /**
     * Blank or null content means no description, so any existing row is deleted instead of being
     * saved with empty text.
     */
    private Mono<Void> syncDescription(Long productId, String content) {
        if (!StringUtils.hasText(content)) {
            return productDescriptionRepository.deleteByProductId(productId);
        }

        // With no existing row, the switchIfEmpty branch inserts a new one and then completes
        // empty, so the update branch below runs only for a row that already existed.
        return productDescriptionRepository.findByProductId(productId)
            .switchIfEmpty(Mono.defer(() -> {
                var description = ProductDescription.builder()
                    .productId(productId)
                    .content(content)
                    .build();
                return productDescriptionRepository.save(description)
                    .then(Mono.empty());
            }))
            .flatMap(existing -> {
                existing.setContent(content);
                return productDescriptionRepository.save(existing).then();
            });
    }

    /**
     * Replaces the image set wholesale: all stored images for the product are deleted, then the
     * non-blank URLs are inserted with sortOrder equal to their position after filtering. For
     * example, ["a", "", "b"] stores a with order 0 and b with order 1.
     */
    private Mono<Void> syncImages(Long productId, List<String> payloads) {
        var sanitized = payloads == null ? List.<String>of() : payloads;
        var filtered = sanitized.stream()
            .filter(StringUtils::hasText)
            .toList();

        // The delete must finish before the inserts start, otherwise new rows could be removed
        // along with the old ones.
        return productImageRepository.deleteByProductId(productId)
            .thenMany(productImageRepository.saveAll(
                Flux.fromIterable(IntStream.range(0, filtered.size())
                    .mapToObj(i -> ProductImage.builder()
                        .productId(productId)
                        .imageUrl(filtered.get(i))
                        .sortOrder(i)
                        .build())
                    .toList())
            ))
            .then();
    }

    /**
     * Reconciles the requested variants with the stored ones. A payload with an id updates that
     * existing variant, a payload without an id creates a new variant, and any stored variant left
     * out of the payload is archived rather than deleted.
     */
    private Mono<Void> syncProductVariants(Long productId,
        List<ProductRequest.ProductVariantPayload> payloads) {
        var sanitized = payloads == null ? List.<ProductRequest.ProductVariantPayload>of() : payloads;

        return productVariantRepository.findByProductId(productId)
            .collectList()
            .flatMap(existingVariants -> {
                // Indexes the product's current variants by id, so each payload id can be checked
                // for ownership in constant time.
                var existingById = existingVariants.stream()
                    .filter(variant -> variant.getId() != null)
                    .collect(Collectors.toMap(ProductVariant::getId, variant -> variant));

                var toPersist = new ArrayList<ProductVariant>();
                var retainedIds = new HashSet<Long>();

                for (var payload : sanitized) {
                    var payloadId = payload.id();
                    if (payloadId != null) {
                        var existing = existingById.get(payloadId);
                        // An id that does not belong to this product's variants is rejected, which
                        // stops a request from editing another product's variant through this
                        // product.
                        if (existing == null) {
                            return Mono.error(
                                () -> new BadRequestException(
                                    "problemDetail.ecommerce.product.variantNotBelongToProduct",
                                    new Object[] {payloadId, productId}, "Variant not belong to product"));
                        }
                        // The same id appearing twice in one payload is rejected rather than
                        // letting the later entry silently overwrite the earlier one.
                        if (!retainedIds.add(payloadId)) {
                            return Mono.error(
                                () -> new BadRequestException(
                                    "problemDetail.ecommerce.product.duplicatedVariantId",
                                    new Object[] {payloadId}, "Duplicated variant id"));
                        }
                        toPersist.add(applyVariantPayload(productId, payload, existing));
                    } else {
                        toPersist.add(applyVariantPayload(productId, payload, new ProductVariant()));
                    }
                }

                // Stored variants not named by any payload id. For example, stored ids {1, 2, 3}
                // and a payload naming 1 and 3 archives variant 2.
                var idsToArchive = existingById.keySet().stream()
                    .filter(id -> !retainedIds.contains(id))
                    .toList();

                // Skips the repository calls when there is nothing to save or archive.
                var persistMono = toPersist.isEmpty()
                    ? Mono.<Void>empty()
                    : productVariantRepository.saveAll(toPersist).then();

                var deleteMono = idsToArchive.isEmpty()
                    ? Mono.<Void>empty()
                    : updateVariantStatus(ProductVariant.ProductVariantStatus.ARCHIVED, idsToArchive).then();

                // Saves run before archiving, and archiving touches only ids that no payload entry
                // retained, so the two steps never modify the same row.
                return persistMono.then(deleteMono);
            });
    }

    /**
     * Sets the given status on every variant whose id is in the collection with one bulk update,
     * and emits the repository's count of updated rows. An empty or null collection issues no
     * query.
     */
    private Mono<Long> updateVariantStatus(ProductVariant.ProductVariantStatus status,
        Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Mono.empty();
        }
        return entityTemplate.update(ProductVariant.class)
            .matching(Query.query(Criteria.where("id").in(ids)))
            .apply(Update.update("status", status));
    }

    /**
     * Copies a payload onto a new or existing variant, filling defaults for omitted fields, and
     * returns the same target instance.
     */
    private ProductVariant applyVariantPayload(Long productId,
        ProductRequest.ProductVariantPayload payload,
        ProductVariant target) {
        target.setProductId(productId);

        var specValues = Optional.ofNullable(payload.specValues())
            .map(SpecValuePayload::to)
            .map(SpecValues::create)
            .orElse(null);
        target.setSpecValues(specValues);

        target.setPrice(payload.price());
        target.setOriginalPrice(payload.originalPrice());

        // A missing pricing type defaults to FIXED, matching the default validateRequest assumes
        // when it requires a price.
        var pricingType = payload.pricingType() != null ? payload.pricingType()
            : ProductVariant.PricingType.FIXED;
        target.setPricingType(pricingType);

        // Inquiry-priced variants may omit a price, and they are stored with zero rather than
        // null. A price the payload does provide is kept.
        if (ProductVariant.PricingType.INQUIRY.equals(pricingType) && target.getPrice() == null) {
            target.setPrice(BigDecimal.ZERO);
        }

        // Omitted inventory tracking becomes false and an omitted stock becomes 0, so these fields
        // are never left null.
        target.setTrackInventory(
            payload.trackInventory() != null ? payload.trackInventory() : Boolean.FALSE);
        target.setStock(payload.stock() != null ? payload.stock().intValue() : 0);
        target.setSkuCode(payload.skuCode());
        target.setBarcode(payload.barcode());
        target.setIsShippingRequired(payload.shippingRequired());
        target.setWeightG(payload.weightG());
        target.setLengthMm(payload.lengthMm());
        target.setWidthMm(payload.widthMm());
        target.setHeightMm(payload.heightMm());
        target.setImageUrl(payload.imageUrl());
        // Variants created or updated without an explicit status become DRAFT, which
        // summarizePricing leaves out of the price range.
        target.setStatus(
            payload.status() != null ? payload.status() : ProductVariant.ProductVariantStatus.DRAFT);

        return target;
    }

    /**
     * Reads the product's variants as saved by the sync step, stores the computed min/max price
     * and original price on the product, and saves it again, returning the saved product.
     */
    private Mono<Product> updatePriceRange(Product product) {
        return productVariantRepository.findByProductId(product.getId())
            .collectList()
            .flatMap(variants -> {
                var summary = summarizePricing(variants);
                product.setMinPrice(summary.minPrice());
                product.setMaxPrice(summary.maxPrice());
                product.setMinOriginalPrice(summary.minOriginalPrice());
                product.setMaxOriginalPrice(summary.maxOriginalPrice());
                return productRepository.save(product);
            });
    }

    /**
     * Only PUBLISHED variants with a non-INQUIRY pricing type count. Price and original price
     * ranges are tracked independently, and each bound stays null when no qualifying variant has
     * that value. For example, published fixed prices 10 and 25 plus a draft at 5 give min 10 and
     * max 25.
     */
    private PriceSummary summarizePricing(List<ProductVariant> variants) {
        BigDecimal minPrice = null;
        BigDecimal maxPrice = null;
        BigDecimal minOriginalPrice = null;
        BigDecimal maxOriginalPrice = null;

        for (ProductVariant v : variants) {
            if (!ProductVariant.ProductVariantStatus.PUBLISHED.equals(v.getStatus())) {
                continue;
            }
            if (ProductVariant.PricingType.INQUIRY.equals(v.getPricingType())) {
                continue;
            }
            var price = v.getPrice();
            var originalPrice = v.getOriginalPrice();
            // BigDecimal.compareTo is used rather than equals, so values with different scales
            // such as 10.0 and 10.00 are treated as equal.
            if (price != null) {
                if (minPrice == null || price.compareTo(minPrice) < 0) {
                    minPrice = price;
                }
                if (maxPrice == null || price.compareTo(maxPrice) > 0) {
                    maxPrice = price;
                }
            }
            // A variant without an original price still contributes its price, but it is skipped
            // for the original price range only.
            if (originalPrice != null) {
                if (minOriginalPrice == null || originalPrice.compareTo(minOriginalPrice) < 0) {
                    minOriginalPrice = originalPrice;
                }
                if (maxOriginalPrice == null || originalPrice.compareTo(maxOriginalPrice) > 0) {
                    maxOriginalPrice = originalPrice;
                }
            }
        }

        return PriceSummary.builder()
            .minPrice(minPrice)
            .maxPrice(maxPrice)
            .minOriginalPrice(minOriginalPrice)
            .maxOriginalPrice(maxOriginalPrice)
            .build();
    }

    /**
     * A null category id is allowed and passes without a lookup. Otherwise the id must exist, and
     * the empty Mono on success lets the caller's then() continue.
     */
    @SuppressWarnings("unchecked")
    private Mono<Void> ensureCategoryExists(Long categoryId) {
        if (categoryId == null) {
            return Mono.empty();
        }
        return productCategoryRepository.existsById(categoryId)
            .flatMap(exists -> exists ? Mono.empty()
                : Mono.error(
                    () -> new BadRequestException("problemDetail.ecommerce.product.categoryNotFound",
                        null, "Category not found")));
    }

    /**
     * Business checks beyond bean validation, each throwing BadRequestException with its own
     * message key. The checks run in order, so only the first failure is reported.
     */
    private void validateRequest(ProductRequest requestModel) {
        if (requestModel == null) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.requestBodyRequired",
                null, "Request body is required");
        }
        if (!StringUtils.hasText(requestModel.title())) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.titleRequired",
                null, "Title is required");
        }
        if (requestModel.productType() == null) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.productTypeRequired",
                null, "Product type is required");
        }
        if (requestModel.status() == null) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.statusRequired",
                null, "Status is required");
        }
        // Zero and negative category ids are rejected here before any database lookup is made.
        if (requestModel.categoryId() != null && requestModel.categoryId() <= 0) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.categoryIdMustBePositive",
                null, "Category id must be positive");
        }
        // External products need an absolute http or https link and must carry no variants,
        // because they are never sold through variants.
        if (requestModel.productType() == Product.ProductType.EXTERNAL) {
            var url = requestModel.externalLinkUrl();
            if (!StringUtils.hasText(url)
                || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.externalLinkUrlRequired",
                    null,
                    "External link url is required and must start with http/https");
            }
            if (requestModel.productVariants() != null && !requestModel.productVariants().isEmpty()) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.externalProductShouldNotHaveSKUs",
                    null, "External product should not have SKUs");
            }
        }

        // Validate product variants count limit
        if (requestModel.productVariants() != null) {
            // Archived entries do not count toward the limit. For example, 600 variants of which
            // 150 are ARCHIVED gives 450 and passes.
            long activeVariantCount = requestModel.productVariants().stream()
                .filter(variant -> !ProductVariant.ProductVariantStatus.ARCHIVED.equals(variant.status()))
                .count();
            if (activeVariantCount > MAX_PRODUCT_VARIANTS) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.tooManyVariants",
                    new Object[] {MAX_PRODUCT_VARIANTS},
                    "Product variants exceed the maximum limit of " + MAX_PRODUCT_VARIANTS);
            }

            // Every variant whose pricing type is FIXED, whether set explicitly or by default,
            // must carry a price. INQUIRY variants may omit it.
            requestModel.productVariants().forEach(variant -> {
                var pricingType = variant.pricingType() != null ? variant.pricingType()
                    : ProductVariant.PricingType.FIXED;
                if (ProductVariant.PricingType.FIXED.equals(pricingType) && variant.price() == null) {
                    throw new BadRequestException(
                        "problemDetail.ecommerce.product.variantPriceRequired",
                        null, "Variant price is required");
                }
            });
        }
    }

    /**
     * Parses the id path variable as a long and turns a NumberFormatException into a
     * BadRequestException.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.invalidId",
                null, "Invalid id");
        }
    }

    /**
     * Returns null for a missing or empty image list, and also when every entry is blank.
     */
    private String deriveCoverImageUrl(ProductRequest requestModel) {
        var images = requestModel.images();
        if (images == null || images.isEmpty()) {
            return null;
        }
        return images.stream()
            .filter(StringUtils::hasText)
            .findFirst()
            .orElse(null);
    }

    /**
     * Holds the four bounds computed by summarizePricing. Any of them may be null when no
     * qualifying variant had that value.
     */
    @Builder
    private record PriceSummary(BigDecimal minPrice,
                                BigDecimal maxPrice,
                                BigDecimal minOriginalPrice,
                                BigDecimal maxOriginalPrice) {
    }

    /**
     * Never instantiated. It gives the docs builder a concrete class for the paged ProductResponse
     * schema of the list operation.
     */
    private static abstract class ProductConsolePage implements Page<ProductResponse> {
    }
}
