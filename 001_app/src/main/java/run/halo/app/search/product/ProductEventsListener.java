/*
 * Keeps the search index in step with product changes by turning product events into index
 * requests. On an update it reloads the product, then publishes a delete request if the product is
 * not published, or an add request carrying a document built by
 * ProductHaloDocumentsProvider.convert from the product, its description and its category. On a
 * deletion it publishes a delete request straight away. Both paths build the document id as type,
 * hyphen and product id, so add and delete requests name the same indexed document.
 */
package run.halo.app.search.product;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.event.ProductDeletedEvent;
import run.halo.app.ecommerce.event.ProductUpdatedEvent;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

/**
 * EventListener for updating Search Engine.
 *
 */
@Component
@RequiredArgsConstructor
public class ProductEventsListener {

    private final ApplicationEventPublisher publisher;
    private final ProductRepository productRepository;
    private final ProductDescriptionRepository productDescriptionRepository;
    private final ProductCategoryRepository productCategoryRepository;

    @EventListener
    Mono<Void> onApplicationEvent(ProductUpdatedEvent event) {
        // If no product row is found, findById completes empty, the flatMap never runs and nothing
        // is published, not even a delete.
        return addOrUpdateOrDelete(event.getProductId());
    }

    @EventListener
    void onApplicationEvent(ProductDeletedEvent event) {
        delete(event.getProductId());
    }

    private Mono<Void> addOrUpdateOrDelete(Long productId) {
        return productRepository.findById(productId)
            .flatMap(product -> {
                // Any status other than PUBLISHED removes the document, so a product taken out of
                // publication drops out of search results.
                if (Product.ProductStatus.PUBLISHED != product.getStatus()) {
                    // fromRunnable defers the delete publish until the returned Mono is
                    // subscribed.
                    return Mono.fromRunnable(() -> delete(productId));
                }
                // zip emits only when both sources emit, so the empty-builder fallbacks let a
                // product with no description or category still be indexed; convert turns a null
                // content into empty text.
                return Mono.zip(
                    productDescriptionRepository.findByProductId(productId)
                        .switchIfEmpty(Mono.just(ProductDescription.builder().build())),
                    Mono.justOrEmpty(product.getCategoryId())
                        .flatMap(productCategoryRepository::findById)
                        .switchIfEmpty(Mono.just(ProductCategory.builder().build()))
                )
                .map(tuple -> ProductHaloDocumentsProvider.convert(
                    product, 
                    tuple.getT1(), 
                    tuple.getT2()))
                .doOnNext(haloDoc -> publisher.publishEvent(
                    new HaloDocumentAddRequestEvent(this, List.of(haloDoc))
                ));
            })
            .then();
    }

    private void delete(Long productId) {
        // For product 42 the id is "product.ecommerce.halo.run-42", the same id that convert
        // assigns.
        publisher.publishEvent(new HaloDocumentDeleteRequestEvent(this,
            List.of(ProductHaloDocumentsProvider.PRODUCT_DOCUMENT_TYPE + "-" + productId)));
    }
}
