package run.halo.app.ecommerce.finder;

import java.util.Map;

import org.springframework.data.domain.Page;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductCategoryResponse;

/**
 * Lists the product categories for templates, as {@code productCategoryFinder}.
 */
public interface ProductCategoryFinder {

    /**
     * A page of categories; params: page (1-based), size, sort.
     */
    Mono<Page<ProductCategoryResponse>> list(Map<String, Object> params);
}
