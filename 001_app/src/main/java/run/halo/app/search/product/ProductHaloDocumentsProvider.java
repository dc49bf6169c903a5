/*
 * Builds search documents for published products. fetchAll reads every published product with a
 * raw SQL query, then loads all their descriptions in one batch call and each distinct category
 * once. It waits for both lookups to finish before converting every product into a document. The
 * static convert is also used by the product event listener for single updates. The "type-id"
 * document id it sets must match the id the listener uses for deletes.
 */
package run.halo.app.search.product;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;

/**
 * HaloDocumentsProvider for products.
 *
 */
@Component
@RequiredArgsConstructor
public class ProductHaloDocumentsProvider implements HaloDocumentsProvider {

    /**
     * Serves as both the document type and the prefix of every product document id.
     */
    public static final String PRODUCT_DOCUMENT_TYPE = "product.ecommerce.halo.run";

    private final DatabaseClient databaseClient;
    private final ProductDescriptionRepository productDescriptionRepository;
    private final ProductCategoryRepository productCategoryRepository;

    @Override
    public Flux<HaloDocument> fetchAll() {
        return fetchPublishedProducts()
            .collectList()
            .flatMapMany(products -> {
                // Returning early on no products skips the batch description query with an empty
                // id list and the zip.
                if (products.isEmpty()) {
                    return Flux.empty();
                }

                // Batch fetch descriptions
                List<Long> productIds = products.stream()
                    .map(Product::getId)
                    .toList();
                // Keyed by product id; a product with no description has no entry, so the later
                // get returns null and convert indexes empty content.
                Mono<Map<Long, ProductDescription>> descriptionMapMono =
                    productDescriptionRepository.findByProductIdIn(productIds)
                        .collectMap(ProductDescription::getProductId);

                // Fetch each distinct category
                List<Long> categoryIds = products.stream()
                    .map(Product::getCategoryId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
                // A category id with no matching row adds no entry, so its products get an empty
                // category list. A null category id on a product simply misses the map.
                Mono<Map<Long, ProductCategory>> categoryMapMono = Flux.fromIterable(categoryIds)
                    .flatMap(categoryId ->
                        productCategoryRepository.findById(categoryId)
                            .map(category -> Map.entry(categoryId, category))
                    )
                    .collectMap(Map.Entry::getKey, Map.Entry::getValue);

                // Combine and convert
                return Mono.zip(descriptionMapMono, categoryMapMono)
                    .flatMapMany(tuple -> {
                        Map<Long, ProductDescription> descriptionMap = tuple.getT1();
                        Map<Long, ProductCategory> categoryMap = tuple.getT2();
                        // Documents come out in the same order as the products the query returned.
                        return Flux.fromIterable(products)
                            .map(product -> convert(
                                product,
                                descriptionMap.get(product.getId()),
                                categoryMap.get(product.getCategoryId())
                            ));
                    });
            });
    }

    public String getType() {
        return PRODUCT_DOCUMENT_TYPE;
    }

    private Flux<Product> fetchPublishedProducts() {
        // The status is bound as the enum constant name, so the column holds names such as
        // "PUBLISHED".
        return databaseClient.sql("SELECT * FROM products WHERE status = :status")
            .bind("status", Product.ProductStatus.PUBLISHED.name())
            .map((row, metadata) -> Product.builder()
                .id(row.get("id", Long.class))
                .handle(row.get("handle", String.class))
                .title(row.get("title", String.class))
                .description(row.get("description", String.class))
                .coverImageUrl(row.get("cover_image_url", String.class))
                .categoryId(row.get("category_id", Long.class))
                .status(Product.ProductStatus.valueOf(row.get("status", String.class)))
                .minPrice(row.get("min_price", BigDecimal.class))
                .maxPrice(row.get("max_price", BigDecimal.class))
                .minOriginalPrice(row.get("min_original_price", BigDecimal.class))
                .maxOriginalPrice(row.get("max_original_price", BigDecimal.class))
                .externalLinkUrl(row.get("external_link_url", String.class))
                .createdAt(row.get("created_at", Instant.class))
                .updatedAt(row.get("updated_at", Instant.class))
                .build()
            )
            .all();
    }

    /**
     * Convert Product to HaloDocument.
     *
     * @param product     Product entity
     * @param description Product description (may be null)
     * @param category    Product category (may be null)
     * @return HaloDocument
     */
    public static HaloDocument convert(Product product, ProductDescription description,
        ProductCategory category) {
        // Fills in the document without checking product status; callers pass only published
        // products, which is why the published flag below is set unconditionally.
        HaloDocument haloDoc = new HaloDocument();

        Long productId = product.getId();
        // The metadata name is the bare product id, while the document id carries the type prefix.
        haloDoc.setMetadataName(String.valueOf(productId));
        haloDoc.setType(PRODUCT_DOCUMENT_TYPE);
        haloDoc.setId(PRODUCT_DOCUMENT_TYPE + "-" + productId);
        haloDoc.setTitle(product.getTitle());
        haloDoc.setDescription(product.getDescription());

        // Status fields
        haloDoc.setPublished(true); // Only published products are indexed
        haloDoc.setRecycled(false);
        haloDoc.setExposed(true);

        // Content - strip HTML from description
        String content = description != null ? description.getContent() : "";
        // Content can be null either from a stored description or from the listener's empty
        // default. Jsoup keeps only the text, so "<p>Red <b>mug</b></p>" becomes "Red mug".
        if (content != null) {
            haloDoc.setContent(Jsoup.parse(content).text());
        } else {
            haloDoc.setContent("");
        }

        // Categories
        if (category != null && category.getSlug() != null) {
            // Only the category slug is indexed; a category without a slug yields an empty list.
            haloDoc.setCategories(List.of(category.getSlug()));
        } else {
            haloDoc.setCategories(List.of());
        }

        // Owner - system user for products
        haloDoc.setOwnerName("system");

        // Timestamps
        haloDoc.setUpdateTimestamp(product.getUpdatedAt());
        // A missing creation time falls back to the current instant, so it differs each time the
        // product is reindexed.
        haloDoc.setCreationTimestamp(
            product.getCreatedAt() != null ? product.getCreatedAt() : Instant.now()
        );

        // Permalink for frontend URL
        haloDoc.setPermalink("/shop/product/" + productId);

        // Annotations - store minPrice for display in search results
        if (product.getMinPrice() != null) {
            // BigDecimal.toString keeps the scale, so 19.90 is stored as "19.90". When minPrice is
            // null, annotations are left unset.
            haloDoc.setAnnotations(Map.of(
                "minPrice", product.getMinPrice().toString()
            ));
        }

        return haloDoc;
    }
}
