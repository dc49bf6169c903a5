package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class ProductConsoleServiceImpl implements ProductConsoleService {

    private final R2dbcEntityTemplate entityTemplate;

    private final ProductRepository productRepository;

    private final ProductDescriptionRepository descriptionRepository;

    private final ProductImageRepository imageRepository;

    private final ProductVariantRepository variantRepository;

    @Override
    public Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable) {
        var criteria = new ArrayList<Criteria>();
        if (StringUtils.hasText(query.keyword())) {
            criteria.add(Criteria.where("title").like("%" + query.keyword().trim() + "%")
                .ignoreCase(true));
        }
        if (query.status() != null) {
            criteria.add(Criteria.where("status").is(query.status()));
        }
        if (query.categoryId() != null) {
            criteria.add(Criteria.where("categoryId").is(query.categoryId()));
        }
        return ProductQueries.page(entityTemplate, Query.query(Criteria.from(criteria)), pageable);
    }

    @Override
    public Mono<ProductResponse> getById(Long id) {
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.product.notFound", null, "Product not found")))
            .flatMap(product -> Mono.zip(
                    descriptionRepository.findByProductId(id).map(Optional::of)
                        .defaultIfEmpty(Optional.empty()),
                    imageRepository.findByProductIdOrderBySortOrderAsc(id).collectList(),
                    variantRepository.findByProductId(id).collectList())
                .map(tuple -> ProductResponse.mapProduct(product, tuple.getT1().orElse(null),
                    tuple.getT2(), tuple.getT3())));
    }
}
