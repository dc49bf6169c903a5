package run.halo.app.ecommerce.service;

import java.util.Collection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;

/**
 * Service for managing customer profiles.
 */
public interface CustomerService {

    /**
     * Returns the existing customer for the given user, or creates a fresh one if none exists.
     *
     * @param userId the user name
     * @return a {@link Mono} emitting the persisted customer
     */
    Mono<Customer> ensureCustomerByUserId(String userId);

    /**
     * Finds a customer by its primary key.
     *
     * @param id the customer id
     * @return a {@link Mono} emitting the customer if found, empty otherwise
     */
    Mono<Customer> findById(Long id);

    /**
     * Finds all customers whose ids are contained in {@code ids}.
     *
     * @param ids the customer ids to look up
     * @return a {@link Flux} emitting the matching customers
     */
    Flux<Customer> findAllByIds(Collection<Long> ids);

    /**
     * Pages customers matching the supplied query criteria.
     *
     * @param query filter criteria
     * @param pageable pagination and sort options
     * @return a {@link Mono} emitting a {@link Page} of {@link CustomerResponse} DTOs
     */
    Mono<Page<CustomerResponse>> page(CustomerQuery query, Pageable pageable);
}
