package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.service.ProductUcService;

@Service
@RequiredArgsConstructor
class ProductUcServiceImpl implements ProductUcService {

    private final R2dbcEntityTemplate entityTemplate;

    @Override
    public Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable) {
        var criteria = new ArrayList<Criteria>();
        criteria.add(Criteria.where("status").is(Product.ProductStatus.PUBLISHED));
        if (StringUtils.hasText(query.keyword())) {
            criteria.add(Criteria.where("title").like("%" + query.keyword().trim() + "%")
                .ignoreCase(true));
        }
        if (query.categoryId() != null) {
            criteria.add(Criteria.where("categoryId").is(query.categoryId()));
        }
        if (query.minPrice() != null) {
            criteria.add(Criteria.where("minPrice").greaterThanOrEquals(query.minPrice()));
        }
        if (query.maxPrice() != null) {
            criteria.add(Criteria.where("maxPrice").lessThanOrEquals(query.maxPrice()));
        }
        return ProductQueries.page(entityTemplate, Query.query(Criteria.from(criteria)), pageable);
    }
}
