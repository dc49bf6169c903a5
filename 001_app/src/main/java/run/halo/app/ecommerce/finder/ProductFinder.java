package run.halo.app.ecommerce.finder;

import java.util.Map;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.extension.ListResult;

/**
 * Lists the published products for templates, as {@code productFinder}.
 */
public interface ProductFinder {

    /**
     * A page of products; params: page (1-based), size, sort, keyword, categoryId, minPrice,
     * maxPrice.
     */
    Mono<ListResult<ProductResponse>> list(Map<String, Object> params);
}
