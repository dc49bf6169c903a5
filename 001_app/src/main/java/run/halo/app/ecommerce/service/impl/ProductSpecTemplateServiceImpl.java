/*
 * Manages product spec templates, which are named lists of spec values stored as TemplateValues.
 * Create and update trim the name, replace the value list wholesale and turn data-integrity
 * violations into ConflictException. Lookup and keyword paging map entities to responses. Spec
 * definitions from a product are upserted one at a time: new values are merged into a template
 * that has the same name, a missing template is created, and a duplicate-key failure during this
 * process is logged and skipped.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.Product.SpecDefinition;
import run.halo.app.ecommerce.entity.Product.SpecDefinitionValue;
import run.halo.app.ecommerce.entity.ProductSpecTemplate;
import run.halo.app.ecommerce.exception.ConflictException;
import run.halo.app.ecommerce.model.ProductSpecTemplateRequest;
import run.halo.app.ecommerce.model.ProductSpecTemplateResponse;
import run.halo.app.ecommerce.model.TemplateValues;
import run.halo.app.ecommerce.repository.ProductSpecTemplateRepository;
import run.halo.app.ecommerce.service.ProductSpecTemplateService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@AllArgsConstructor
@Slf4j
class ProductSpecTemplateServiceImpl implements ProductSpecTemplateService {

    private final ProductSpecTemplateRepository templateRepository;
    private final R2dbcEntityTemplate entityTemplate;

    @Override
    public Mono<ProductSpecTemplateResponse> create(ProductSpecTemplateRequest request) {
        // A null value list becomes an empty one. The two timestamps come from separate
        // Instant.now() calls.
        var template = ProductSpecTemplate.builder()
            .name(request.getName().trim())
            .specValues(TemplateValues.create(
                Optional.ofNullable(request.getValues()).orElse(List.of())
            ))
            .createdAt(Instant.now())
            .updatedAt(Instant.now())
            .build();
        return templateRepository.save(template)
            .map(this::toResponse)
            .onErrorMap(DataIntegrityViolationException.class,
                e -> new ConflictException("problemDetail.ecommerce.specTemplate.nameExists",
                    new Object[] {request.getName()},
                    "Spec template name already exists"));
    }

    @Override
    public Mono<ProductSpecTemplateResponse> update(Long id, ProductSpecTemplateRequest request) {
        return templateRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.specTemplate.notFound",
                new Object[] {id},
                "Spec template not found")))
            .flatMap(existing -> {
                existing.setName(request.getName().trim());
                // Update replaces the whole value list, unlike upsertFromProductSpec, which only
                // appends new values.
                existing.setSpecValues(TemplateValues.create(
                    Optional.ofNullable(request.getValues()).orElse(List.of())
                ));
                existing.setUpdatedAt(Instant.now());
                return templateRepository.save(existing);
            })
            .map(this::toResponse)
            .onErrorMap(DataIntegrityViolationException.class,
                e -> new ConflictException("problemDetail.ecommerce.specTemplate.nameExists",
                    new Object[] {request.getName()},
                    "Spec template name already exists"));
    }

    @Override
    public Mono<Void> delete(Long id) {
        // There is no not-found check here, unlike getById.
        return templateRepository.deleteById(id);
    }

    @Override
    public Mono<ProductSpecTemplateResponse> getById(Long id) {
        return templateRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.specTemplate.notFound",
                new Object[] {id},
                "Spec template not found")))
            .map(this::toResponse);
    }

    @Override
    public Mono<Page<ProductSpecTemplateResponse>> pageBy(String keyword, Pageable pageable) {
        // The same criteria drive both the paged select and the count, and with(pageable) adds
        // offset, limit and sort only to the select.
        var query = buildQuery(keyword);
        var templateFlux = entityTemplate.select(query.with(pageable), ProductSpecTemplate.class)
            .collectList();
        return templateFlux.flatMap(templates -> {
            var countMono = entityTemplate.count(query, ProductSpecTemplate.class);
            var responses = templates.stream().map(this::toResponse).toList();
            // getPage subscribes to countMono only when it cannot infer the total. For example,
            // page 0 of size 20 that returns 7 rows gives a total of 7 without running the count
            // query.
            return ReactivePageableExecutionUtils.getPage(responses, pageable, countMono);
        });
    }

    /**
     * Upsert spec templates from a product's spec definitions.
     * For each spec name in the list, if a template exists with that name,
     * merge any unknown values into it. If none exists, create a new template.
     *
     * @param specDefinitions the spec definitions from the product
     * @return a Mono that completes when all specs have been processed
     */
    @Override
    public Mono<Void> upsertFromProductSpec(List<SpecDefinition> specDefinitions) {
        // A null or empty list completes at once without touching the repository.
        if (org.springframework.util.CollectionUtils.isEmpty(specDefinitions)) {
            return Mono.empty();
        }
        // concatMap handles specs strictly in order, so a later spec with the same name finds the
        // template saved for an earlier one instead of racing it with a second insert.
        return Flux.fromIterable(specDefinitions)
            .filter(spec -> org.springframework.util.StringUtils.hasText(spec.getName()))
            .concatMap(spec -> upsertSingleTemplate(spec))
            .then();
    }

    private Mono<ProductSpecTemplate> upsertSingleTemplate(SpecDefinition spec) {
        // The lookup uses the trimmed name, matching how templates are stored by create and
        // update.
        return templateRepository.findByName(spec.getName().trim())
            .flatMap(existing -> {
                // Merge incoming values with existing values
                var existingValues = existing.getSpecValues() != null
                    ? existing.getSpecValues().getData()
                    : List.<Product.SpecDefinitionValue>of();
                var merged = mergeValues(existingValues, spec.getValues());
                // Comparing sizes is enough to detect a change because mergeValues only appends.
                // For example, existing [S, M] plus incoming [M, L] gives [S, M, L]; the size goes
                // from 2 to 3, so the template is saved.
                if (merged.size() != existingValues.size()) {
                    existing.setSpecValues(TemplateValues.create(merged));
                    existing.setUpdatedAt(Instant.now());
                    return templateRepository.save(existing);
                }
                // No change needed
                return Mono.just(existing);
            })
            .switchIfEmpty(Mono.defer(() -> {
                // Create new template
                var template = ProductSpecTemplate.builder()
                    .name(spec.getName().trim())
                    .specValues(TemplateValues.create(
                        Optional.ofNullable(spec.getValues()).orElse(List.of())
                    ))
                    .createdAt(Instant.now())
                    .updatedAt(Instant.now())
                    .build();
                return templateRepository.save(template);
            }))
            // Handle duplicate key (race condition), ignore if already exists
            .onErrorResume(DataIntegrityViolationException.class, e -> {
                log.warn("Race condition detected while upserting spec template for name: {}",
                    spec.getName(), e);
                // Returning empty lets the concatMap move on to the next spec instead of failing
                // the whole upsert.
                return Mono.empty();
            });
    }

    private Query buildQuery(String keyword) {
        // With no keyword the criteria list stays empty, and the query matches every template.
        var criteria = new ArrayList<Criteria>();
        if (StringUtils.hasText(keyword)) {
            var trimmed = keyword.trim();
            // The keyword is matched as a case-insensitive substring: "red" finds "Red Color".
            criteria.add(Criteria.where("name").like("%" + trimmed + "%").ignoreCase(true));
        }
        return Query.query(Criteria.from(criteria));
    }

    private List<SpecDefinitionValue> mergeValues(
        List<SpecDefinitionValue> existing, List<SpecDefinitionValue> incoming
    ) {
        // When incoming is empty, existing is returned unchanged, so the caller sees no size
        // change and does not save.
        if (org.springframework.util.CollectionUtils.isEmpty(incoming)) {
            return existing == null ? List.of() : existing;
        }
        if (org.springframework.util.CollectionUtils.isEmpty(existing)) {
            // In this case incoming is returned as is, without the null-value skip or duplicate
            // check of the loop below.
            return incoming;
        }
        var result = new ArrayList<>(existing);
        for (var iv : incoming) {
            if (iv.getValue() == null) {
                continue;
            }
            // Values appended earlier in this loop are also checked, so an incoming list [L, L]
            // adds L only once.
            boolean exists = result.stream()
                .anyMatch(ev -> iv.getValue().equals(ev.getValue()));
            if (!exists) {
                result.add(iv);
            }
        }
        return result;
    }

    private ProductSpecTemplateResponse toResponse(ProductSpecTemplate template) {
        // A template with no stored values is shown with an empty list.
        List<SpecDefinitionValue> values = template.getSpecValues() != null
            ? template.getSpecValues().getData()
            : List.of();
        return ProductSpecTemplateResponse.builder()
            .id(template.getId())
            .name(template.getName())
            .values(values)
            .createdAt(template.getCreatedAt())
            .updatedAt(template.getUpdatedAt())
            .build();
    }
}
