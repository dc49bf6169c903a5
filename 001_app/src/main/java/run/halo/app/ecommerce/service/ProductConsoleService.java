package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Size;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;

/**
 * Reads products for the console.
 */
public interface ProductConsoleService {

    Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable);

    /**
     * The product with its content, images and variants.
     */
    Mono<ProductResponse> getById(Long id);

    /**
     * Filters of the console's product list.
     */
    record ProductConsoleQuery(
        @Size(max = 100) String keyword,
        Product.ProductStatus status,
        Long categoryId) {

        public static void buildParameters(org.springdoc.core.fn.builders.operation.Builder builder) {
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY).name("keyword")
                    .description("Keyword in the product title.").implementation(String.class))
                .parameter(parameterBuilder().in(ParameterIn.QUERY).name("status")
                    .description("Product status.").implementation(Product.ProductStatus.class))
                .parameter(parameterBuilder().in(ParameterIn.QUERY).name("categoryId")
                    .description("Category ID.").implementation(Long.class));
        }
    }
}
