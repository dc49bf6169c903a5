package run.halo.app.ecommerce.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;

@Service
@RequiredArgsConstructor
class ProductCategoryServiceImpl implements ProductCategoryService {

    private final R2dbcEntityTemplate entityTemplate;

    @Override
    public Flux<ProductCategoryResponse> listTree() {
        return entityTemplate.select(Query.empty().sort(Sort.by("id")), ProductCategory.class)
            .map(ProductCategoryResponse::from)
            .collectList()
            .flatMapIterable(categories -> {
                Map<Long, List<ProductCategoryResponse>> byParent = categories.stream()
                    .filter(category -> category.parentId() != null)
                    .collect(Collectors.groupingBy(ProductCategoryResponse::parentId));
                return categories.stream()
                    .filter(category -> category.parentId() == null)
                    .map(root -> withChildren(root, byParent))
                    .toList();
            });
    }

    private static ProductCategoryResponse withChildren(ProductCategoryResponse category,
        Map<Long, List<ProductCategoryResponse>> byParent) {
        var children = byParent.getOrDefault(category.id(), List.of()).stream()
            .filter(child -> !Objects.equals(child.id(), category.id()))
            .map(child -> withChildren(child, byParent))
            .toList();
        return category.toBuilder().children(children).build();
    }

    @Override
    public Mono<Page<ProductCategoryResponse>> pageBy(Pageable pageable) {
        var query = Query.empty();
        return entityTemplate.select(query.with(pageable), ProductCategory.class)
            .map(ProductCategoryResponse::from)
            .collectList()
            .flatMap(categories -> ReactivePageableExecutionUtils.getPage(categories, pageable,
                entityTemplate.count(query, ProductCategory.class)));
    }
}
