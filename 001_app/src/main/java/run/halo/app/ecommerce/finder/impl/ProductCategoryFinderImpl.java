/*
 * Theme-facing finder that turns a loose parameter map into a page request for product categories.
 * The map is bound to a small record, out-of-range values fall back to defaults, and the resulting
 * pageable is handed unchanged to the category service, whose reactive page is returned as is.
 */
package run.halo.app.ecommerce.finder.impl;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.finder.ProductCategoryFinder;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.infra.utils.SortUtils;
import run.halo.app.theme.finders.Finder;

import tools.jackson.databind.json.JsonMapper;

@RequiredArgsConstructor
@Finder("productCategoryFinder")
public class ProductCategoryFinderImpl implements ProductCategoryFinder {

    private final ProductCategoryService productCategoryService;

    /**
     * Typed view of the theme parameters; any field missing from the map stays null.
     */
    record ProductCategoryListParams(Integer page, Integer size, List<String> sort) {
    }

    @Override
    public Mono<Page<ProductCategoryResponse>> list(Map<String, Object> params) {
        var categoryListParams = JsonMapper.shared().convertValue(params, ProductCategoryListParams.class);
        // Themes count pages from 1 while PageRequest counts from 0: page 3 becomes index 2, and
        // null, 0 or negative becomes 0.
        var page = Optional.ofNullable(categoryListParams.page())
            .filter(p -> p > 0).map(p -> p - 1).orElse(0);
        // Sizes from 1 to 999 are kept; null, 0, negatives or 1000 and above all become 10.
        var size = Optional.ofNullable(categoryListParams.size())
            .filter(s -> s > 0 && s < 1000).orElse(10);

        // Without sort strings the page is left unsorted.
        var sort = Optional.ofNullable(categoryListParams.sort())
            .map(SortUtils::resolve)
            .orElse(Sort.unsorted());

        var pageable = PageRequest.of(page, size, sort);

        return productCategoryService.pageBy(pageable);
    }
}
