/*
 * Theme-facing finder that lists products with paging, sorting and optional filters. The parameter
 * map is bound to a record, paging values are clamped to defaults, and each usable filter is
 * copied into a product query builder. The query and pageable go to the product service, and its
 * page is wrapped as a list result for templates.
 */
package run.halo.app.ecommerce.finder.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.finder.ProductFinder;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.utils.SortUtils;
import run.halo.app.theme.finders.Finder;

import tools.jackson.databind.json.JsonMapper;

@RequiredArgsConstructor
@Finder("productFinder")
public class ProductFinderImpl implements ProductFinder {

    private final ProductUcService productUcService;

    /**
     * Map keys are bound by name to these components; absent keys leave the component null.
     */
    record ProductListParams(Integer page, Integer size, List<String> sort,
                             String keyword, Long categoryId,
                             BigDecimal minPrice, BigDecimal maxPrice) {
    }

    @Override
    public Mono<ListResult<ProductResponse>> list(Map<String, Object> params) {
        var productListParams = JsonMapper.shared().convertValue(params, ProductListParams.class);
        // One-based page from the theme becomes zero-based: page 1 gives index 0, and null or a
        // value of 0 or below also gives 0.
        var pageNumber = Optional.ofNullable(productListParams.page())
            .filter(p -> p > 0).map(p -> p - 1).orElse(0);
        // Only sizes 1 to 999 pass; for example a size of 5000 is replaced by 10.
        var pageSize = Optional.ofNullable(productListParams.size())
            .filter(s -> s > 0 && s < 1000).orElse(10);

        var sort = Optional.ofNullable(productListParams.sort())
            .map(SortUtils::resolve)
            .orElse(Sort.unsorted());

        var pageable = PageRequest.of(pageNumber, pageSize, sort);

        var queryBuilder = ProductUcService.ProductUcQuery.builder();
        // A null, empty or whitespace-only keyword is left off the query, so it does not filter.
        Optional.ofNullable(productListParams.keyword())
            .filter(k -> !k.isBlank())
            .ifPresent(queryBuilder::keyword);
        // Only a positive category id filters; null, 0 or a negative id leaves the query
        // unrestricted by category.
        Optional.ofNullable(productListParams.categoryId())
            .filter(id -> id > 0L)
            .ifPresent(queryBuilder::categoryId);
        // Price bounds are copied as given whenever present, with no check on sign or on their
        // order.
        Optional.ofNullable(productListParams.minPrice())
            .ifPresent(queryBuilder::minPrice);
        Optional.ofNullable(productListParams.maxPrice())
            .ifPresent(queryBuilder::maxPrice);

        // The page from the service is converted with ListResult.fromPage before returning.
        return productUcService.query(queryBuilder.build(), pageable)
            .map(ListResult::fromPage);
    }
}
