package run.halo.app.ecommerce.service.impl;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;

/**
 * One page of products matching a query.
 */
final class ProductQueries {

    private ProductQueries() {
    }

    static Mono<Page<ProductResponse>> page(R2dbcEntityTemplate entityTemplate, Query query,
        Pageable pageable) {
        return entityTemplate.select(query.with(pageable), Product.class)
            .map(ProductResponse::mapProduct)
            .collectList()
            .flatMap(products -> ReactivePageableExecutionUtils.getPage(products, pageable,
                entityTemplate.count(query, Product.class)));
    }
}
