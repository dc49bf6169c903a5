package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductCategoryResponse;

/**
 * Reads the product categories.
 */
public interface ProductCategoryService {

    /**
     * The root categories, each with its children.
     */
    Flux<ProductCategoryResponse> listTree();

    Mono<Page<ProductCategoryResponse>> pageBy(Pageable pageable);
}
