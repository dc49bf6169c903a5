/*
 * Finds or lazily creates the customer record tied to a user account, stamps its last-seen time on
 * each such lookup, and serves lookups by id and filtered, paged listings. ensureCustomerByUserId
 * reads the repository first and falls through to createCustomerFromUser only when nothing is
 * stored, then runs updateLastSeenAt in its own transaction for whichever customer results. page
 * builds one Query with buildQuery and uses it twice: with paging to fetch rows, and without
 * paging to count the total.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class CustomerServiceImpl implements CustomerService {

    private final CustomerRepository customerRepository;
    private final UserService userService;
    private final R2dbcEntityTemplate entityTemplate;
    private final TransactionalOperator tx;

    @Override
    public Mono<Customer> ensureCustomerByUserId(String userId) {
        // A stored row skips fetching the user entirely. The caller gets the instance read before
        // the lastSeenAt write, because updateLastSeenAt re-reads and saves a separate copy, so
        // the returned lastSeenAt can lag the stored one.
        return customerRepository.findByUserId(userId)
            .switchIfEmpty(Mono.defer(() -> createCustomerFromUser(userId)))
            .flatMap(customer ->
                updateLastSeenAt(customer.getId())
                    .thenReturn(customer));
    }

    /**
     * Builds the customer from the user's metadata name and spec fields, with the display name
     * going into firstName, and marks it ACTIVE and USER. If another request inserts the same
     * userId first, the save fails with DuplicateKeyException; retryWhen then resubscribes the
     * whole deferred chain up to 3 more times, and the repeated findByUserId returns that other
     * row. Any other error passes through without a retry.
     */
    private Mono<Customer> createCustomerFromUser(String userId) {
        return Mono.defer(() -> userService.getUser(userId)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                    "problemDetail.ecommerce.customer.userNotFound",
                    new Object[] {userId},
                    "User not found: " + userId)))
                .flatMap(user ->
                    // Re-check after fetching user to close the TOCTOU gap
                    customerRepository.findByUserId(userId)
                        .switchIfEmpty(customerRepository.save(
                            Customer.builder()
                                .userId(user.getMetadata().getName())
                                .firstName(user.getSpec().getDisplayName())
                                .email(user.getSpec().getEmail())
                                .phone(user.getSpec().getPhone())
                                .avatar(user.getSpec().getAvatar())
                                .status(Customer.CustomerStatus.ACTIVE)
                                .type(Customer.CustomerType.USER)
                                .build()
                        ))
                ))
            .retryWhen(Retry.max(3)
                .filter(DuplicateKeyException.class::isInstance));
    }

    @Override
    public Mono<Customer> findById(Long id) {
        return customerRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.customer.notFound",
                new Object[] {id},
                "Customer not found: " + id)));
    }

    @Override
    public Flux<Customer> findAllByIds(Collection<Long> ids) {
        // A null or empty collection returns an empty Flux without querying the repository.
        if (ids == null || ids.isEmpty()) {
            return Flux.empty();
        }
        return customerRepository.findAllById(ids);
    }

    @Override
    public Mono<Page<CustomerResponse>> page(CustomerQuery query, Pageable pageable) {
        Query customerQuery = buildQuery(query);
        // Paging (offset, size, sort) is added only to the select, while the count runs on the
        // unpaged query. getPage subscribes to the count only when the page cannot show the total
        // by itself, for example a first page holding fewer rows than the page size.
        return entityTemplate.select(customerQuery.with(pageable), Customer.class)
            .map(CustomerResponse::toResponse)
            .collectList()
            .flatMap(customers ->
                ReactivePageableExecutionUtils.getPage(customers, pageable,
                    entityTemplate.count(customerQuery, Customer.class)));
    }

    private Query buildQuery(CustomerQuery query) {
        var criteria = new ArrayList<Criteria>();
        // A null query, or one with no filters set, leaves the list empty, and the resulting query
        // matches every customer.
        if (query != null) {
            if (StringUtils.hasText(query.keyword())) {
                String keyword = query.keyword().trim();
                // The trimmed keyword is matched case-insensitively as a substring in any of the
                // four columns, so " ann " becomes "%ann%". The keyword group is ANDed with the
                // status and type conditions by Criteria.from.
                criteria.add(Criteria.where("firstName").like("%" + keyword + "%").ignoreCase(true)
                    .or(Criteria.where("lastName").like("%" + keyword + "%").ignoreCase(true))
                    .or(Criteria.where("email").like("%" + keyword + "%").ignoreCase(true))
                    .or(Criteria.where("phone").like("%" + keyword + "%").ignoreCase(true)));
            }
            if (query.status() != null) {
                criteria.add(Criteria.where("status").is(query.status()));
            }
            if (query.type() != null) {
                criteria.add(Criteria.where("type").is(query.type()));
            }
        }
        return Query.query(Criteria.from(criteria));
    }

    private boolean matchesKeyword(Customer customer, String keyword) {
        return Stream.of(
                customer.getFirstName(),
                customer.getEmail(),
                customer.getPhone())
            .filter(StringUtils::hasText)
            .map(value -> value.toLowerCase(Locale.ENGLISH))
            .anyMatch(value -> value.contains(keyword));
    }

    /**
     * Re-reads the customer by id and saves it with the current time inside one transaction. A
     * missing id completes without writing.
     */
    private Mono<Void> updateLastSeenAt(Long customerId) {
        return customerRepository.findById(customerId)
            .flatMap(customer -> {
                customer.setLastSeenAt(Instant.now());
                return customerRepository.save(customer);
            })
            .then()
            .as(tx::transactional);
    }
}
