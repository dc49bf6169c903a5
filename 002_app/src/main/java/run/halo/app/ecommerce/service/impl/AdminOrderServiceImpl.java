/*
 * Handles admin order work over a reactive R2DBC store. It reads one order, or a filtered page of
 * orders, and enriches each with items, customer, discount and coupon data. It also creates orders
 * at admin-set prices and moves orders to paid, cancelled or soft-deleted. Reads fan out to
 * several repositories and services at once and are joined with Mono.zip before OrderViewMapper
 * builds the view. Each state change checks the loaded order in memory, then repeats the same
 * condition in a guarded UPDATE, so a concurrent change makes the write match no rows and fail.
 * Writes, timeline records and events share the TransactionalOperator, and the Clock field
 * supplies every timestamp and expiry comparison.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalEventPublisher;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.CouponUsage;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.event.OrderCancelledEvent;
import run.halo.app.ecommerce.event.OrderCreatedEvent;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderCreateItem;
import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.CouponDetail;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.DiscountResponse;
import run.halo.app.ecommerce.repository.CouponRepository;
import run.halo.app.ecommerce.repository.CouponUsageRepository;
import run.halo.app.ecommerce.repository.CustomerCouponRepository;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.service.OrderCodeGenerator;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.service.SalesChannelResolver;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Spring service bean. Lombok builds a constructor for the final fields only, so the non-final
 * clock is never injected and keeps its UTC default until setClock replaces it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class AdminOrderServiceImpl implements AdminOrderService {

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final ProductVariantRepository productVariantRepository;

    /**
     * Publishers wrapped with tx::transactional run all the database calls they subscribe to
     * inside one reactive transaction.
     */
    private final TransactionalOperator tx;

    /**
     * Used for the guarded conditional updates and for the select and count queries built from
     * criteria.
     */
    private final R2dbcEntityTemplate entityTemplate;

    private final CustomerService customerService;

    private final OrderTimelineService orderTimelineService;

    /**
     * Events are built lazily from a source object passed to each factory lambda and published
     * from inside the transactional pipeline.
     */
    private final TransactionalEventPublisher eventPublisher;

    private final DiscountService discountService;

    private final CouponService couponService;

    private final CouponUsageRepository couponUsageRepository;

    private final CustomerCouponRepository customerCouponRepository;

    private final CouponRepository couponRepository;

    private final CustomerRepository customerRepository;

    private final ProductRepository productRepository;

    /**
     * Supplies the default sales channel that admin-created orders are stamped with.
     */
    private final SalesChannelResolver salesChannelResolver;

    /**
     * Produces order codes. The private createOrder resubscribes through it when a saved code hits
     * a duplicate key.
     */
    private final OrderCodeGenerator orderCodeGenerator;

    /**
     * Gives paidAt, deletedAt and expireAt their values, and gives the "now" used when cancelling
     * payment sessions that have not yet expired.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * Loads one order that is not soft-deleted and joins its items, customer, discount and coupon
     * data into an admin view.
     */
    @Override
    public Mono<AdminOrderResponse> getOrderById(Long id) {
        // The deletedAt filter runs before switchIfEmpty, so a soft-deleted row raises the same
        // NotFoundException as an unknown id.
        return orderRepository.findById(id)
                .filter(order -> order.getDeletedAt() == null)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.order.notFound",
                        new Object[] {id},
                        "Order not found"
                )))
                .flatMap(order -> {
                    // Get order items
                    var items = orderItemRepository.findAllByOrderId(order.getId())
                            .collectList();

                    // Get customer info - use defaultIfEmpty to handle null safely
                    Mono<Optional<CustomerResponse>> customer =
                            getCustomer(order.getCustomerId())
                                    .map(Optional::of)
                                    .defaultIfEmpty(Optional.empty());

                    // Get discount info (may be null if order has no discount)
                    Mono<Optional<DiscountResponse>> discount =
                            discountService.getDiscountForOrder(order.getId())
                                    .map(Optional::of)
                                    .onErrorResume(e -> Mono.just(Optional.empty()))
                                    .defaultIfEmpty(Optional.empty());

                    // Get coupon info
                    Mono<CouponData> coupons = loadCouponDetails(order.getId());

                    // Mono.zip completes empty if any source is empty. That is why customer and
                    // discount are wrapped in Optional with an empty default, and why
                    // loadCouponDetails always emits. collectList always emits, giving an empty
                    // list when there are no item rows. Any error from the discount lookup becomes
                    // an absent discount, so the view still renders. The four lookups run
                    // concurrently.
                    return Mono.zip(items, customer, discount, coupons)
                            .map(tuple -> OrderViewMapper.toAdminOrderResponse(order, tuple.getT1(),
                                    tuple.getT2().orElse(null),
                                    tuple.getT3().orElse(null),
                                    tuple.getT4().couponDiscountAmount(),
                                    tuple.getT4().appliedCoupons()));
                });
    }

    /**
     * Returns one page of orders that are not soft-deleted and match the admin filters, each
     * enriched in bulk with items, customer, discount and coupon data.
     */
    @Override
    public Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query,
            Pageable pageable) {
        // If a username is given but no customer has that user id, this Mono is empty and the
        // trailing switchIfEmpty returns an empty page rather than an unfiltered one.
        return resolveCustomerIdFromUsername(query)
            .flatMap(resolvedQuery -> {
                // The same criteria drive both the paged select and the total count, so the total
                // always reflects the filters.
                var adminQuery = buildAdminQuery(resolvedQuery);
                // with(pageable) adds offset, limit and sort to the select only; the count below
                // uses the bare criteria.
                return entityTemplate.select(adminQuery.with(pageable), Order.class)
                    .collectList()
                    .flatMap(orders -> {
                        var getCount = entityTemplate.count(adminQuery, Order.class);
                        // getPage subscribes to the count only when the total cannot be inferred
                        // from the content. For example, a first page holding fewer rows than the
                        // page size skips the count query.
                        return ReactivePageableExecutionUtils.getPage(orders, pageable, getCount);
                    })
                    .flatMap(page -> {
                        // An empty page skips every enrichment lookup and keeps its paging
                        // metadata.
                        if (page.isEmpty()) {
                            return Mono.just(page.map(order ->
                                OrderViewMapper.toAdminOrderResponse(
                                    order, List.of(), null
                                )));
                        }

                        // Batch load order items for all orders in one query
                        var orderIds = page.stream().map(Order::getId)
                            .collect(Collectors.toSet());
                        // Collecting into sets removes duplicates, so a customer with several
                        // orders on the page is looked up once.
                        var customerIds = page.stream().map(Order::getCustomerId)
                            .collect(Collectors.toSet());

                        // One IN query fetches the items of every order on the page, and
                        // collectMultimap groups them by order id. An order with no rows is absent
                        // from the map and later gets an empty list.
                        var orderItemsMap = orderIds.isEmpty()
                            ? Mono.<Map<Long, Collection<OrderItem>>>just(Map.of())
                            : orderItemRepository.findAllByOrderIdIn(orderIds)
                            .collectMultimap(OrderItem::getOrderId);

                        // Customers are fetched in one batch and keyed by id. An order whose
                        // customer is not returned gets a null customer in its view.
                        var customerMap = customerIds.isEmpty()
                            ? Mono.<Map<Long, CustomerResponse>>just(Map.of())
                            : listCustomers(customerIds).collectMap(CustomerResponse::id);

                        // Discount loaded per order; failures are skipped
                        Mono<Map<Long, DiscountResponse>> discountMap = orderIds.isEmpty()
                            ? Mono.just(Map.of())
                            : Flux.fromIterable(orderIds)
                                .flatMap(orderId -> discountService
                                .getDiscountForOrder(orderId)
                                .map(d -> Map.entry(orderId, d))
                                .onErrorResume(e -> Mono.empty()))
                                .collectMap(Map.Entry::getKey, Map.Entry::getValue);

                        // Coupon details loaded per order
                        Mono<Map<Long, CouponData>> couponMap = orderIds.isEmpty()
                            ? Mono.just(Map.of())
                            : Flux.fromIterable(orderIds)
                            .flatMap(orderId -> loadCouponDetails(orderId)
                                .map(data -> Map.entry(orderId, data)))
                            .collectMap(Map.Entry::getKey, Map.Entry::getValue);

                        // All four lookups run concurrently, and each emits a map even when it is
                        // empty, so zip always yields a value. Per-order discount lookups that
                        // fail or return nothing leave that order out of the discount map, which
                        // gives it a null discount.
                        return Mono.zip(orderItemsMap, customerMap, discountMap,
                            couponMap)
                            .map(tuple -> {
                            var couponDataMap = tuple.getT4();
                            // page.map keeps the page's order and its paging metadata while
                            // converting each order with its looked-up parts.
                            return page.map(order -> {
                                // couponData is null only if the order is missing from the map. An
                                // order without coupon usage still has an entry holding two nulls
                                // from the default in loadCouponDetails.
                                var couponData = couponDataMap.get(order.getId());
                                return OrderViewMapper.toAdminOrderResponse(
                                    order,
                                    tuple.getT1().getOrDefault(order.getId(), List.of()),
                                    tuple.getT2().get(order.getCustomerId()),
                                    tuple.getT3().get(order.getId()),
                                    couponData != null
                                        ? couponData.couponDiscountAmount() : null,
                                    couponData != null
                                        ? couponData.appliedCoupons() : null
                                );
                            });
                        });
                    });
            })
            .switchIfEmpty(Mono.fromSupplier(() -> Page.empty(pageable)));
    }

    /**
     * 加载优惠券使用详情和总折扣金额
     */
    private Mono<CouponData> loadCouponDetails(Long orderId) {
        // The empty-list filter plus the final defaultIfEmpty make an order with no usage rows
        // yield CouponData(null, null) instead of an empty Mono.
        return couponUsageRepository.findByOrderId(orderId)
                .collectList()
                .filter(usages -> !usages.isEmpty())
                .flatMap(usages -> {
                    // Null discount amounts are skipped in the sum. For example, usages of 5.00,
                    // null and 2.50 give a total of 7.50.
                    var couponDiscountAmount = usages.stream()
                            .map(CouponUsage::getDiscountAmount)
                            .filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    // Each usage is resolved through its customer coupon to the coupon's name. A
                    // usage whose customer coupon or coupon is not found is dropped from the
                    // details, but its amount stays in the total. flatMap runs the lookups
                    // concurrently, so detail order can differ from usage order.
                    return Flux.fromIterable(usages)
                            .flatMap(usage -> customerCouponRepository
                                    .findById(usage.getCustomerCouponId())
                                    .flatMap(cc -> couponRepository.findById(cc.getCouponId())
                                            .map(coupon -> CouponDetail.builder()
                                                    .customerCouponId(usage.getCustomerCouponId())
                                                    .couponName(coupon.getName())
                                                    .discountAmount(usage.getDiscountAmount())
                                                    .build())))
                            .collectList()
                            .map(details -> new CouponData(couponDiscountAmount, details));
                })
                .defaultIfEmpty(new CouponData(null, null));
    }

    /**
     * Pairs the summed coupon discount with the per-coupon details; both are null when the order
     * has no coupon usage.
     */
    private record CouponData(@Nullable BigDecimal couponDiscountAmount,
                              @Nullable List<CouponDetail> appliedCoupons) {
    }

    /**
     * Creates an order for the named user at admin-set prices. It ensures the customer exists and
     * resolves the default channel. It checks that every requested variant and its product are
     * published. It optionally deducts stock, saves the order and its items, and then records a
     * timeline event.
     */
    @Override
    public Mono<AdminOrderResponse> createOrder(AdminOrderCreateRequest request) {
        var username = request.username();

        // toMap throws IllegalStateException when two request items share a variant id, so
        // duplicates fail before any database work. The keys are the variant ids checked below.
        var itemMap = request.items().stream()
                .collect(Collectors.toMap(AdminOrderCreateItem::productVariantId, Function.identity()));

        // A null trackInventory counts as false, so stock is deducted only when the request sets
        // it to true. Even then, variants that do not track inventory are skipped.
        final var trackInventory = Boolean.TRUE.equals(request.trackInventory());

        // An empty result from either the customer step or the channel lookup surfaces as the
        // default-channel BadRequestException below. The channel is zipped with the customer so
        // both reach the next step.
        return customerService.ensureCustomerByUserId(username)
                .flatMap(customer ->
                        salesChannelResolver.getDefaultChannel()
                                .zipWith(Mono.just(customer))
                )
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.salesChannel.defaultNotFound",
                        null,
                        "Default sales channel not found. Please ensure at least one sales channel is configured."
                )))
                .flatMap(tuple -> {
                    // Channel and customer travel alongside the catalogue lookups because the
                    // order insert needs both ids.
                    var defaultChannel = tuple.getT1();
                    var customer = tuple.getT2();

                    // Fetch product variants (skip stock availability)
                    return Mono.defer(() -> fetchPublishedProductVariants(itemMap.keySet()))
                            .flatMap(variantMap -> {
                                // Product ids come from the variants actually found, so the
                                // product check covers only products that back requested variants.
                                var productIds = variantMap.values().stream()
                                        .map(ProductVariant::getProductId)
                                        .collect(Collectors.toSet());
                                // The nesting produces ((products, variants), channel), customer,
                                // which the next step unpacks with getT1 chains.
                                return fetchPublishedProducts(productIds)
                                        .zipWith(Mono.just(variantMap))
                                        .zipWith(Mono.just(defaultChannel))
                                        .zipWith(Mono.just(customer));
                            });
                })
                .flatMap(tuple -> {
                    // Unwraps the nested tuple: T1.T1.T1 is the product map, T1.T1.T2 the variant
                    // map, T1.T2 the channel and T2 the customer. The payable amount that follows
                    // sums customPrice times quantity, with no discount or shipping. For example,
                    // 9.50 × 2 plus 3.00 × 1 gives 22.00.
                    var productMap = tuple.getT1().getT1().getT1();
                    var variantMap = tuple.getT1().getT1().getT2();
                    var defaultChannel = tuple.getT1().getT2();
                    var customer = tuple.getT2();

                    // Calculate payable amount using custom prices
                    BigDecimal payableAmount = request.items().stream()
                            .map(item -> item.customPrice().multiply(BigDecimal.valueOf(item.quantity())))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);

                    // Deduct stock for tracked items (in the same transaction as order creation)
                    Mono<Void> deductStocks = trackInventory
                            ? deductStocks(itemMap, variantMap)
                            : Mono.empty();

                    // Transaction: create order + items
                    var createOrderTx = createOrder(
                            request,
                            customer.getId(),
                            defaultChannel.getId(),
                            variantMap,
                            productMap,
                            payableAmount
                    )
                            .flatMap(order -> createOrderItems(order, itemMap, variantMap, productMap)
                                    .collectList()
                                    .zipWith(Mono.just(order)))
                            .delayUntil(tuple2 -> eventPublisher.publishEvent(
                                    source -> new OrderCreatedEvent(source, tuple2.getT2().getId()))
                            );

                    // Stock deduction and order creation share one transaction. createOrderTx is
                    // subscribed only after every deduction succeeds, and an error from either
                    // part rolls back the deductions already made. OrderCreatedEvent is published
                    // inside the transaction through delayUntil, after the items are saved.
                    return deductStocks.then(createOrderTx)
                            .as(tx::transactional);
                })
                .flatMap(tuple -> {
                    var orderItems = tuple.getT1();
                    var order = tuple.getT2();

                    // The timeline entry is written after the transactional block has completed
                    // and is not part of it. The tuple is passed through unchanged.
                    return orderTimelineService.recordEvent(
                                    order.getId(),
                                    "ORDER_ADMIN_CREATED",
                                    "ORDER",
                                    null, null,
                                    "管理员创建订单",
                                    Map.of("orderCode", order.getOrderCode()),
                                    null
                            )
                            .then(Mono.just(tuple));
                })
                .map(tuple -> {
                    var orderItems = tuple.getT1();
                    var order = tuple.getT2();

                    // The response carries no customer details. The cast selects the mapper
                    // overload that takes a CustomerResponse.
                    return OrderViewMapper.toAdminOrderResponse(order, orderItems, (CustomerResponse) null);
                });
    }

    /**
     * Manually marks as paid an order whose payment is pending or authorizing and that has at
     * least one item. The guarded update in completeManualPayment repeats the payment check and
     * also requires the order to be OPEN.
     */
    @Override
    public Mono<Void> markOrderAsPaid(Long id) {
        // An unknown id fails with NotFoundException before the payment-status filter runs, so
        // each failure reason gets its own error.
        return orderRepository.findById(id)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.order.notFound",
                        new Object[] {id},
                        "Order not found"
                )))
                .filter(o -> Order.OrderPaymentStatus.PENDING.equals(o.getPaymentStatus())
                             || Order.OrderPaymentStatus.AUTHORIZING
                        .equals(o.getPaymentStatus()))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.order.onlyPendingPaymentCanBeMarkedPaid",
                        null,
                        "Only pending payment orders can be marked as paid"
                )))
                .flatMap(order -> orderItemRepository.findAllByOrderId(order.getId())
                        .collectList()
                        .filter(Predicate.not(Collection::isEmpty))
                        .switchIfEmpty(Mono.error(() -> new BadRequestException(
                                "problemDetail.ecommerce.order.noItems",
                                null,
                                "Order has no items"
                        )))
                        .flatMap(items -> completeManualPayment(order))
                );
    }

    /**
     * Cancels an open order whose payment is pending or authorizing. It returns item stock,
     * restores discount and coupon usage, cancels unexpired pending payment sessions and publishes
     * OrderCancelledEvent.
     */
    @Override
    public Mono<Void> cancelOrder(Long id) {
        return orderRepository.findById(id)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.order.notFound",
                        new Object[] {id},
                        "Order not found"
                )))
                .filter(order -> Order.OrderStatus.OPEN.equals(order.getStatus())
                                 && (Order.OrderPaymentStatus.PENDING.equals(order.getPaymentStatus())
                                     || Order.OrderPaymentStatus.AUTHORIZING
                                .equals(order.getPaymentStatus())))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.order.onlyUnpaidCanBeCancelled",
                        null,
                        "Only unpaid orders can be cancelled"
                )))
                .flatMap(order -> {
                    // Build reactive components individually — only execute after Mono.when
                    // subscribes within the transaction scope.
                    var previousPaymentStatus = order.getPaymentStatus();
                    // The update repeats the in-memory conditions. If the order was paid or closed
                    // between the read and this write, no row matches and the BadRequestException
                    // aborts the transaction. Status and paymentStatus both become CANCELLED in
                    // one statement.
                    Mono<Void> updateOrder = entityTemplate.update(Order.class)
                            .matching(Query.query(Criteria.where("id").is(order.getId())
                                    .and("status").is(Order.OrderStatus.OPEN)
                                    .and("paymentStatus").in(List.of(
                                            Order.OrderPaymentStatus.PENDING,
                                            Order.OrderPaymentStatus.AUTHORIZING
                                    ))))
                            .apply(Update.update("paymentStatus", Order.OrderPaymentStatus.CANCELLED)
                                    .set("status", Order.OrderStatus.CANCELLED))
                            .filter(affectedRows -> affectedRows > 0L)
                            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                                    "problemDetail.ecommerce.order.failedToUpdateStatus",
                                    null,
                                    "Failed to update order status, it may have been changed"
                            )))
                            .then();

                    // Only pending sessions whose expiry is still in the future are cancelled;
                    // matching none is not an error.
                    Mono<Void> cancelSessions = cancelOpenPaymentSessions(order.getId());

                    // Restore inventory for all order items
                    Mono<Void> restoreStocks = orderItemRepository.findAllByOrderId(order.getId())
                            .flatMap(item -> productVariantRepository.restoreStock(
                                    item.getProductVariantId(), item.getQuantity()))
                            .then();

                    // Restore discount usage records (failures logged but do NOT roll back order cancellation)
                    Mono<Void> restoreDiscount = discountService.restoreUsage(order.getId())
                            .onErrorResume(e -> {
                                log.warn("Failed to restore discount for admin-cancelled order {}: {}",
                                        order.getId(), e.getMessage());
                                // Returning empty swallows the error, so a discount restore
                                // problem cannot fail the combined step or roll back the
                                // cancellation.
                                return Mono.empty();
                            });

                    // Restore coupon usage records (failures logged but do NOT roll back order cancellation)
                    Mono<Void> restoreCoupons = couponService.restoreUsage(order.getId())
                            .onErrorResume(e -> {
                                // Same handling as the discount restore: the error is logged with
                                // the order id and then dropped.
                                log.warn("Failed to restore coupons for admin-cancelled order {}: {}",
                                        order.getId(), e.getMessage());
                                return Mono.empty();
                            });

                    // Records the transition from the payment status read before the update, for
                    // example PENDING to CANCELLED. Mono.when then subscribes all six steps
                    // concurrently inside the transaction. An error from updateOrder, the
                    // sessions, the stock or the timeline rolls everything back, and the event is
                    // published only after all of them complete.
                    Mono<Void> timeline = orderTimelineService.recordEvent(
                            order.getId(), "ORDER_CANCELLED", "ORDER",
                            previousPaymentStatus.name(),
                            Order.OrderPaymentStatus.CANCELLED.name(),
                            "Order cancelled by admin",
                            Map.of("orderCode", order.getOrderCode()), null
                    );

                    // All steps run inside one transaction, then the cancellation event is published.
                    return Mono.when(updateOrder, cancelSessions, restoreStocks,
                                    restoreDiscount, restoreCoupons, timeline)
                            .then(eventPublisher.publishEvent(
                                    source -> new OrderCancelledEvent(source, order.getId()))
                            )
                            .as(tx::transactional);
                });
    }

    /**
     * Soft-deletes a cancelled or archived order by stamping deletedAt, leaving the row and its
     * items in place. An order already marked deleted is reported as not found.
     */
    @Override
    public Mono<Void> deleteOrder(Long id) {
        return orderRepository.findById(id)
                .filter(order -> order.getDeletedAt() == null)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.order.notFound",
                        new Object[] {id},
                        "Order not found"
                )))
                .filter(order -> List.of(
                        Order.OrderStatus.CANCELLED,
                        Order.OrderStatus.ARCHIVED
                ).contains(order.getStatus()))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.order.onlyTerminalCanBeDeleted",
                        null,
                        "Only cancelled or archived orders can be deleted"
                )))
                .flatMap(order -> {
                    // A single timestamp from the clock is taken once and written as deletedAt.
                    var deletedAt = Instant.now(clock);
                    // The guarded update repeats the deletedAt-null and status checks. A
                    // concurrent delete or status change leaves zero rows affected and raises
                    // failedToDelete, which also rolls back the timeline entry.
                    Mono<Void> updateOrder = entityTemplate.update(Order.class)
                            .matching(Query.query(Criteria.where("id").is(order.getId())
                                    .and("deletedAt").isNull()
                                    .and("status").in(List.of(
                                            Order.OrderStatus.CANCELLED,
                                            Order.OrderStatus.ARCHIVED
                                    ))))
                            .apply(Update.update("deletedAt", deletedAt))
                            .filter(affectedRows -> affectedRows > 0L)
                            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                                    "problemDetail.ecommerce.order.failedToDelete",
                                    null,
                                    "Failed to delete order, it may have been changed"
                            )))
                            .then();

                    Mono<Void> timeline = orderTimelineService.recordEvent(
                            order.getId(), "ORDER_DELETED", "ORDER",
                            null, null,
                            "Order deleted by admin",
                            Map.of("orderCode", order.getOrderCode()), null
                    );

                    // Both steps run concurrently in one transaction, and no event is published on
                    // delete.
                    return Mono.when(updateOrder, timeline)
                            .as(tx::transactional);
                });
    }

    /**
     * Sets the order to PAID, with paidAmount equal to payableAmount and paidAt from the clock. It
     * cancels unexpired pending payment sessions, records the timeline transition and then
     * publishes OrderPaidEvent, all in one transaction.
     */
    private Mono<Void> completeManualPayment(Order order) {
        // The match also requires status OPEN. An order whose payment is still pending but which
        // is no longer open matches no row and fails with failedToUpdateStatus.
        Mono<Void> updateOrder = entityTemplate.update(Order.class)
                .matching(Query.query(Criteria.where("id").is(order.getId())
                        .and("status").is(Order.OrderStatus.OPEN)
                        .and("paymentStatus").in(List.of(
                                Order.OrderPaymentStatus.PENDING,
                                Order.OrderPaymentStatus.AUTHORIZING
                        ))))
                .apply(Update.update("paymentStatus", Order.OrderPaymentStatus.PAID)
                        .set("paidAmount", order.getPayableAmount())
                        .set("paidAt", Instant.now(clock)))
                .filter(affectedRows -> affectedRows > 0L)
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.order.failedToUpdateStatus",
                        null,
                        "Failed to update order status, it may have been changed"
                )))
                .then();

        Mono<Void> cancelSessions = cancelOpenPaymentSessions(order.getId());

        // The old status name comes from the order as loaded, so the entry reads for example
        // AUTHORIZING to PAID.
        Mono<Void> timeline = orderTimelineService.recordEvent(
                order.getId(), "PAYMENT_MARKED_PAID", "PAYMENT",
                order.getPaymentStatus().name(),
                Order.OrderPaymentStatus.PAID.name(),
                "Order marked as paid manually",
                Map.of("orderCode", order.getOrderCode()), null
        );

        // The event is published only after the update, the session cancellation and the timeline
        // write have all finished, and still inside the transaction.
        return Mono.when(updateOrder, cancelSessions, timeline)
                .then(eventPublisher.publishEvent(
                        source -> new OrderPaidEvent(source, order.getId())
                ))
                .as(tx::transactional);
    }

    /**
     * Moves an OPEN order's payment status to status only when the current one is in
     * previousStatuses, and errors when no row matches.
     */
    private Mono<Void> updatePaymentStatus(Long orderId,
            Order.OrderPaymentStatus status,
            List<Order.OrderPaymentStatus> previousStatuses) {
        // Both asserts throw IllegalArgumentException at call time, before any Mono exists, not
        // when the result is subscribed.
        Assert.notEmpty(previousStatuses, "Previous statuses must not be empty");
        // Because a target may not also be a source state, any matched row is really changed.
        // Moving to PAID from [PENDING, AUTHORIZING] passes, while moving to PENDING from
        // [PENDING] is rejected.
        Assert.isTrue(!previousStatuses.contains(status),
                "New status must be different from previous statuses");
        return entityTemplate.update(Order.class)
                .matching(Query.query(Criteria.where("id").is(orderId)
                        .and("status").is(Order.OrderStatus.OPEN)
                        .and("paymentStatus").in(previousStatuses)))
                .apply(Update.update("paymentStatus", status))
                .filter(affectedRows -> affectedRows > 0L)
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.order.failedToUpdateStatus",
                        null,
                        "Failed to update order status, it may have been changed"
                )))
                .then();
    }

    /**
     * Sets every PENDING session of the order whose expire_at is later than now to CANCELLED.
     * Expired or settled sessions are untouched. The current instant is read when this method
     * builds the query, not when the update is subscribed.
     */
    private Mono<Void> cancelOpenPaymentSessions(Long orderId) {
        return entityTemplate.update(PaymentSession.class)
                .matching(Query.query(Criteria.where("order_id").is(orderId)
                        .and("status").in(List.of(PaymentSession.PaymentSessionStatus.PENDING))
                        .and("expire_at").greaterThan(clock.instant())))
                .apply(Update.update("status", PaymentSession.PaymentSessionStatus.CANCELLED))
                .then();
    }

    /**
     * Package-private hook for replacing the clock. Passing Clock.fixed makes paidAt, deletedAt,
     * expireAt and the session-expiry cutoff predictable.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * Without a username the query passes through unchanged. With one, the matching customer's id
     * replaces any customerId already in the query, and an unknown username yields an empty Mono.
     */
    private Mono<AdminOrderQuery> resolveCustomerIdFromUsername(AdminOrderQuery query) {
        if (!StringUtils.hasText(query.username())) {
            return Mono.just(query);
        }
        // Rebuilds the query, copying each listed filter and keeping the username, with customerId
        // taken from the customer row.
        return customerRepository.findByUserId(query.username())
            .map(customer -> AdminOrderQuery.builder()
                .keyword(query.keyword())
                .customerId(customer.getId())
                .orderCode(query.orderCode())
                .statuses(query.statuses())
                .paymentStatuses(query.paymentStatuses())
                .fulfillmentStatuses(query.fulfillmentStatuses())
                .refundStatuses(query.refundStatuses())
                .username(query.username())
                .build());
    }

    /**
     * Builds criteria combined with AND. Soft-deleted orders are always excluded, and one clause
     * is added per filter that is set; null or empty collections and blank keywords add nothing.
     */
    private Query buildAdminQuery(AdminOrderQuery query) {
        var keyword = query.keyword();
        var conditions = new ArrayList<Criteria>();
        conditions.add(Criteria.where("deletedAt").isNull());
        if (StringUtils.hasText(keyword)) {
            // The keyword matches anywhere in the order code, so keyword A12 becomes LIKE '%A12%'.
            conditions.add(Criteria.where("orderCode").like("%" + keyword + "%"));
        }
        if (query.customerId() != null) {
            conditions.add(Criteria.where("customerId").is(query.customerId()));
        }
        if (!CollectionUtils.isEmpty(query.statuses())) {
            conditions.add(Criteria.where("status").in(query.statuses()));
        }
        if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
            conditions.add(Criteria.where("paymentStatus").in(query.paymentStatuses()));
        }
        if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
            conditions.add(Criteria.where("fulfillmentStatus").in(query.fulfillmentStatuses()));
        }
        if (!CollectionUtils.isEmpty(query.refundStatuses())) {
            conditions.add(Criteria.where("refundStatus").in(query.refundStatuses()));
        }
        // Criteria.from joins the list with AND, so with no filters only the deletedAt-null
        // condition remains.
        return Query.query(Criteria.from(conditions));
    }

    /**
     * Converts customer entities to responses for the batch enrichment in pageOrders.
     */
    private Flux<CustomerResponse> listCustomers(Collection<Long> customerIds) {
        return customerService.findAllByIds(customerIds)
                .map(CustomerResponse::toResponse);
    }

    /**
     * An unknown customer id yields an empty Mono, which getOrderById turns into a null customer.
     */
    private Mono<CustomerResponse> getCustomer(Long customerId) {
        return customerService.findById(customerId)
                .map(CustomerResponse::toResponse);
    }

    /**
     * Loads the requested variants keyed by id and fails unless every id resolves to a PUBLISHED
     * variant.
     */
    private Mono<Map<Long, ProductVariant>> fetchPublishedProductVariants(
            Set<Long> productVariantIds) {
        // Missing or unpublished variants shrink the map. For ids {1, 2, 3} with variant 3
        // unpublished, the map holds 2 entries, the size filter empties the Mono and the
        // BadRequestException follows. An empty id set yields an empty map that passes.
        return productVariantRepository.findAllById(productVariantIds)
                .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED
                        .equals(variant.getStatus()))
                .collectMap(ProductVariant::getId, Function.identity())
                .filter(m -> m.size() == productVariantIds.size())
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.order.productVariantsNotFound",
                        null,
                        "One or more product variants not found or not available"
                )));
    }

    /**
     * Applies the same rule to products. One missing or unpublished product behind a requested
     * variant rejects the whole order with productsNotFound.
     */
    private Mono<Map<Long, Product>> fetchPublishedProducts(Set<Long> productIds) {
        return productRepository.findAllById(productIds)
                .filter(p -> Product.ProductStatus.PUBLISHED.equals(p.getStatus()))
                .collectMap(Product::getId, Function.identity())
                .filter(m -> m.size() == productIds.size())
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.order.productsNotFound",
                        null,
                        "One or more Products not found or not available"
                )));
    }

    /**
     * Deducts each tracked variant's quantity, with the deductions running concurrently. The first
     * failure cancels the remaining deductions, and the surrounding transaction undoes those
     * already applied.
     */
    private Mono<Void> deductStocks(Map<Long, AdminOrderCreateItem> itemMap,
            Map<Long, ProductVariant> variantMap) {
        return Flux.fromIterable(itemMap.entrySet())
                .flatMap(entry -> {
                    var variantId = entry.getKey();
                    var item = entry.getValue();
                    var variant = variantMap.get(variantId);

                    // Each variant's own trackInventory flag decides; a null flag counts as not
                    // tracked, and that item is skipped.
                    if (!Boolean.TRUE.equals(variant.getTrackInventory())) {
                        return Mono.empty();
                    }

                    // Zero affected rows from deductStock is treated as insufficient stock, and
                    // the error names the variant id.
                    return productVariantRepository.deductStock(variantId, item.quantity())
                            .filter(affectedRows -> affectedRows > 0)
                            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                                    "problemDetail.ecommerce.order.insufficientStock",
                                    new Object[] {variantId},
                                    "Insufficient stock for product variant: " + variantId
                            )));
                })
                .then();
    }

    /**
     * Builds and saves an OPEN order with PENDING payment and fulfilment, no refund, zero discount
     * and shipping, and an expiry 24 hours after the clock's current instant. A
     * DuplicateKeyException from the save resubscribes the whole chain from generateCode. This
     * happens up to 10 times with exponential backoff starting at 100 ms, and other errors
     * propagate at once.
     */
    private Mono<Order> createOrder(AdminOrderCreateRequest request,
            Long customerId,
            Long salesChannelId,
            Map<Long, ProductVariant> variantMap,
            Map<Long, Product> productMap,
            BigDecimal payableAmount) {
        // Notes are trimmed, and blank notes are stored as null, so "  hi  " is saved as "hi" and
        // "   " as null.
        var customerNotes = Optional.ofNullable(request.customerNotes())
                .map(String::trim)
                .filter(notes -> !notes.isBlank())
                .orElse(null);

        // Admin orders: totalAmount = subtotalAmount = payableAmount (consistent, no discount)
        return orderCodeGenerator.generateCode()
                .map(orderCode -> Order.builder()
                        .orderCode(orderCode)
                        .customerId(customerId)
                        .salesChannelId(salesChannelId)
                        .totalAmount(payableAmount)
                        .subtotalAmount(payableAmount)
                        .discountAmount(BigDecimal.ZERO)
                        .shippingAmount(BigDecimal.ZERO)
                        .payableAmount(payableAmount)
                        .paymentStatus(Order.OrderPaymentStatus.PENDING)
                        .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
                        .refundStatus(Order.RefundStatus.NONE)
                        .status(Order.OrderStatus.OPEN)
                        .customerNotes(customerNotes)
                        .expireAt(clock.instant().plus(Duration.ofHours(24)))
                        .build())
                .flatMap(orderRepository::save)
                .retryWhen(Retry.backoff(10, Duration.ofMillis(100))
                        .filter(DuplicateKeyException.class::isInstance));
    }

    /**
     * Builds one item per request entry at the admin's custom price, with zero discount, and saves
     * them all. The subtotal is unit price times quantity, for example 12.50 × 3 = 37.50.
     */
    private Flux<OrderItem> createOrderItems(Order order,
            Map<Long, AdminOrderCreateItem> itemMap,
            Map<Long, ProductVariant> variantMap,
            Map<Long, Product> productMap) {
        var orderItems = itemMap.entrySet().stream()
                .map(entry -> {
                    var variantId = entry.getKey();
                    var item = entry.getValue();
                    var variant = variantMap.get(variantId);
                    // Relies on the earlier checks: every variant id here is in variantMap, and
                    // every variant's product is in productMap.
                    var product = productMap.get(variant.getProductId());

                    // A null or blank variant image falls back to the product's cover image.
                    var imageUrl = Optional.ofNullable(variant.getImageUrl())
                            .filter(Predicate.not(String::isBlank))
                            .orElse(product.getCoverImageUrl());

                    return OrderItem.builder()
                            .orderId(order.getId())
                            .productVariantId(variantId)
                            .productId(variant.getProductId())
                            .unitPrice(item.customPrice())
                            .quantity(item.quantity())
                            .subtotal(item.customPrice()
                                    .multiply(BigDecimal.valueOf(item.quantity())))
                            .discountAmount(BigDecimal.ZERO)
                            .itemTitle(product.getTitle())
                            .itemImageUrl(imageUrl)
                            .productVariantSnapshot(buildProductVariantSnapshot(variant))
                            .build();
                })
                .toList();

        // saveAll emits the saved items, which the caller collects into the list returned in the
        // response.
        return orderItemRepository.saveAll(orderItems);
    }

    /**
     * Records the variant's id, SKU, barcode, image, spec values, shipping flag, weight and
     * dimensions for storage on an order item. A null specValues column becomes an empty list.
     */
    static OrderItem.ProductVariantSnapshot buildProductVariantSnapshot(
            ProductVariant variant) {
        List<ProductVariant.SpecValue> specValues =
                Optional.ofNullable(
                                variant.getSpecValues())
                        .map(DefaultJsonColumn::getData)
                        .orElse(List.of());
        return OrderItem.ProductVariantSnapshot.builder()
                .productVariantId(variant.getId())
                .skuCode(variant.getSkuCode())
                .barcode(variant.getBarcode())
                .imageUrl(variant.getImageUrl())
                .specValues(specValues)
                .shippingRequired(variant.getIsShippingRequired())
                .weightG(variant.getWeightG())
                .lengthMm(variant.getLengthMm())
                .widthMm(variant.getWidthMm())
                .heightMm(variant.getHeightMm())
                .build();
    }
}
