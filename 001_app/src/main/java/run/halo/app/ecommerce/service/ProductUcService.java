package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

import lombok.Builder;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;

/**
 * Queries the published products for the storefront.
 */
public interface ProductUcService {

    Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable);

    /**
     * Filters of the storefront's product list: a keyword in the title, a category and a price
     * range.
     */
    @Builder
    record ProductUcQuery(
        @Size(max = 100) String keyword,
        Long categoryId,
        BigDecimal minPrice,
        BigDecimal maxPrice) {

        public static void buildParameters(org.springdoc.core.fn.builders.operation.Builder builder) {
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY).name("keyword")
                    .description("Keyword in the product title.").implementation(String.class))
                .parameter(parameterBuilder().in(ParameterIn.QUERY).name("categoryId")
                    .description("Category ID.").implementation(Long.class))
                .parameter(parameterBuilder().in(ParameterIn.QUERY).name("minPrice")
                    .description("Lowest price.").implementation(BigDecimal.class))
                .parameter(parameterBuilder().in(ParameterIn.QUERY).name("maxPrice")
                    .description("Highest price.").implementation(BigDecimal.class));
        }
    }
}
