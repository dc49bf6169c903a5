package run.halo.app.ecommerce.service;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductSpecTemplateRequest;
import run.halo.app.ecommerce.model.ProductSpecTemplateResponse;

/**
 * Service for managing product specification templates.
 *
 * <p>This service provides CRUD operations for product specification templates.</p>
 */
public interface ProductSpecTemplateService {

    /**
     * Create a new product specification template.
     *
     * @param request the creation request
     * @return the created template response
     */
    Mono<ProductSpecTemplateResponse> create(ProductSpecTemplateRequest request);

    /**
     * Update an existing product specification template.
     *
     * @param id the template ID
     * @param request the update request
     * @return the updated template response
     */
    Mono<ProductSpecTemplateResponse> update(Long id, ProductSpecTemplateRequest request);

    /**
     * Delete a product specification template.
     *
     * @param id the template ID
     * @return completion signal
     */
    Mono<Void> delete(Long id);

    /**
     * Get a product specification template by ID.
     *
     * @param id the template ID
     * @return the template response
     */
    Mono<ProductSpecTemplateResponse> getById(Long id);

    /**
     * Page specification templates by query.
     *
     * @param keyword the search keyword
     * @param pageable the pagination parameters
     * @return a page of template responses
     */
    Mono<Page<ProductSpecTemplateResponse>> pageBy(String keyword, Pageable pageable);

    /**
     * Upsert specification templates from product specification definitions.
     *
     * @param specDefinitions the specification definitions of a product
     * @return completion signal
     */
    Mono<Void> upsertFromProductSpec(List<Product.SpecDefinition> specDefinitions);
}
