package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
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
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CouponUsage;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderTimelineActions;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.event.OrderCancelledEvent;
import run.halo.app.ecommerce.event.OrderCreatedEvent;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CalculateResult;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.CouponDetail;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.VerifiedCheckoutItem;
import run.halo.app.ecommerce.repository.CouponRepository;
import run.halo.app.ecommerce.repository.CouponUsageRepository;
import run.halo.app.ecommerce.repository.CustomerCouponRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.service.OrderCodeGenerator;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.ecommerce.service.mapper.OrderViewMapper;
import run.halo.app.infra.exception.NotFoundException;

/**
 * The customers' orders. An order is placed at the prices of the moment, with the stock of its
 * tracked variants taken; it waits 24 hours to be paid (an order with nothing to pay is paid at
 * once), and a cancelled or expired one gives its stock, discount and coupons back.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class OrderServiceImpl implements OrderService {

    private static final Duration PAYMENT_WINDOW = Duration.ofHours(24);

    private static final List<Order.OrderPaymentStatus> UNPAID =
        List.of(Order.OrderPaymentStatus.PENDING, Order.OrderPaymentStatus.AUTHORIZING);

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductRepository productRepository;

    private final CheckoutService checkoutService;

    private final DiscountService discountService;

    private final CouponService couponService;

    private final CouponUsageRepository couponUsageRepository;

    private final CustomerCouponRepository customerCouponRepository;

    private final CouponRepository couponRepository;

    private final UserAddressService userAddressService;

    private final OrderTimelineService orderTimelineService;

    private final OrderCodeGenerator orderCodeGenerator;

    private final R2dbcEntityTemplate entityTemplate;

    private final TransactionalOperator tx;

    private final TransactionalEventPublisher eventPublisher;

    private final Clock clock = Clock.systemUTC();

    @Override
    public Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context) {
        var variantIds = context.getItems().stream()
            .map(VerifiedCheckoutItem::getProductVariantId).toList();
        return productVariantRepository.findAllById(variantIds)
            .filter(variant -> ProductVariant.ProductVariantStatus.PUBLISHED
                .equals(variant.getStatus()))
            .collectMap(ProductVariant::getId, Function.identity())
            .filter(variants -> variants.keySet().containsAll(variantIds))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.productVariantsNotFound", null,
                "One or more product variants not found or not available")))
            .flatMap(variants -> Mono.zip(
                productRepository.findAllById(variants.values().stream()
                        .map(ProductVariant::getProductId).distinct().toList())
                    .filter(product -> Product.ProductStatus.PUBLISHED
                        .equals(product.getStatus()))
                    .collectMap(Product::getId, Function.identity()),
                checkoutService.calculate(CheckoutService.CheckoutCalculateContext.builder()
                    .checkoutContext(context)
                    .productVariantMap(variants)
                    .customerId(customerId)
                    .build()),
                userAddressService.resolveShippingAddress(customerId, context)
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty()))
                .filter(tuple -> tuple.getT1().keySet().containsAll(variants.values().stream()
                    .map(ProductVariant::getProductId).toList()))
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.order.productsNotFound", null,
                    "One or more Products not found or not available")))
                .flatMap(tuple -> place(customerId, context, variants, tuple.getT1(),
                    tuple.getT2(), tuple.getT3().orElse(null))));
    }

    private Mono<OrderCreateResponse> place(Long customerId, CheckoutContext context,
        Map<Long, ProductVariant> variants, Map<Long, Product> products,
        CalculateResult result, Order.@Nullable OrderShippingAddress address) {
        var now = clock.instant();
        var free = result.getPayableAmount().signum() == 0;
        var deductStocks = Flux.fromIterable(context.getItems())
            .filter(item -> Boolean.TRUE.equals(
                variants.get(item.getProductVariantId()).getTrackInventory()))
            .concatMap(item -> productVariantRepository.deductStock(item.getProductVariantId(),
                    item.getQuantity())
                .filter(rows -> rows > 0)
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.order.insufficientStock",
                    new Object[] {item.getProductVariantId()},
                    "Insufficient stock for product variant: " + item.getProductVariantId()))))
            .then();
        var createOrder = orderCodeGenerator.generateCode()
            .map(orderCode -> Order.builder()
                .orderCode(orderCode)
                .customerId(customerId)
                .salesChannelId(context.getSalesChannelId())
                .totalAmount(result.getTotalAmount())
                .subtotalAmount(result.getSubtotalAmount())
                .discountAmount(result.getDiscountAmount())
                .shippingAmount(result.getShippingAmount())
                .payableAmount(result.getPayableAmount())
                .paidAmount(free ? result.getPayableAmount() : null)
                .paidAt(free ? now : null)
                .status(Order.OrderStatus.OPEN)
                .paymentStatus(free ? Order.OrderPaymentStatus.PAID
                    : Order.OrderPaymentStatus.PENDING)
                .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING)
                .refundStatus(Order.RefundStatus.NONE)
                .customerNotes(StringUtils.hasText(context.getCustomerNotes())
                    ? context.getCustomerNotes().trim() : null)
                .shippingAddress(address)
                .expireAt(now.plus(PAYMENT_WINDOW))
                .updatedAt(now)
                .build())
            .flatMap(orderRepository::save);
        return deductStocks.then(createOrder)
            .flatMap(order -> orderItemRepository.saveAll(
                    orderItems(order, context, variants, products, result))
                .collectList()
                .flatMap(items -> recordUsages(order, customerId, result)
                    .then(orderTimelineService.recordEvent(order.getId(),
                        OrderTimelineActions.ORDER_CREATED, "ORDER", null,
                        order.getStatus().name(), "Order placed at checkout",
                        Map.of("orderCode", order.getOrderCode()), null))
                    .then(eventPublisher.publishEvent(
                        source -> new OrderCreatedEvent(source, order.getId())))
                    .then(free ? orderTimelineService.recordEvent(order.getId(),
                            OrderTimelineActions.PAYMENT_PAID, "PAYMENT", null,
                            Order.OrderPaymentStatus.PAID.name(), "Nothing to pay",
                            Map.of("orderCode", order.getOrderCode()), null)
                        .then(eventPublisher.publishEvent(
                            source -> new OrderPaidEvent(source, order.getId())))
                        : Mono.empty())
                    .thenReturn(new OrderCreateResponse(OrderViewMapper.toUserOrderResponse(
                        order, items)))))
            .as(tx::transactional);
    }

    private Mono<Void> recordUsages(Order order, Long customerId, CalculateResult result) {
        var discount = result.getDiscountId() != null
            ? discountService.recordUsage(result.getDiscountId(), customerId, order.getId(),
                result.getOrderDiscountAmount())
            : Mono.<Void>empty();
        return discount.then(couponService.recordUsage(result.getAppliedCoupons(),
            order.getId(), result.getDiscountId() != null));
    }

    /**
     * The items at the checkout's prices; the discount is shared out over them in proportion
     * to their subtotals, the last one taking what rounding leaves.
     */
    private static List<OrderItem> orderItems(Order order, CheckoutContext context,
        Map<Long, ProductVariant> variants, Map<Long, Product> products,
        CalculateResult result) {
        var items = new ArrayList<OrderItem>();
        var left = result.getDiscountAmount();
        for (int i = 0; i < context.getItems().size(); i++) {
            var item = context.getItems().get(i);
            var variant = variants.get(item.getProductVariantId());
            var product = products.get(variant.getProductId());
            var subtotal = variant.getPrice().multiply(BigDecimal.valueOf(item.getQuantity()))
                .setScale(2, RoundingMode.HALF_UP);
            var share = i == context.getItems().size() - 1 || result.getSubtotalAmount()
                .signum() == 0 ? left : result.getDiscountAmount().multiply(subtotal)
                .divide(result.getSubtotalAmount(), 2, RoundingMode.HALF_UP).min(left);
            left = left.subtract(share);
            items.add(OrderItem.builder()
                .orderId(order.getId())
                .productVariantId(variant.getId())
                .productId(variant.getProductId())
                .quantity(item.getQuantity())
                .refundedQuantity(0)
                .fulfilledQuantity(0)
                .unitPrice(variant.getPrice())
                .subtotal(subtotal)
                .discountAmount(share)
                .itemTitle(product.getTitle())
                .itemImageUrl(Optional.ofNullable(variant.getImageUrl())
                    .filter(Predicate.not(String::isBlank))
                    .orElse(product.getCoverImageUrl()))
                .productVariantSnapshot(AdminOrderServiceImpl.buildProductVariantSnapshot(variant))
                .build());
        }
        return items;
    }

    @Override
    public Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode) {
        return findOrder(customerId, orderCode)
            .flatMap(order -> Mono.zip(
                    orderItemRepository.findAllByOrderId(order.getId()).collectList(),
                    discountService.getDiscountForOrder(order.getId())
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty()),
                    couponUsageRepository.findByOrderId(order.getId())
                        .concatMap(this::toCouponDetail)
                        .collectList())
                .map(tuple -> {
                    var coupons = tuple.getT3();
                    return OrderViewMapper.toUserOrderResponse(order, tuple.getT1(),
                        tuple.getT2().orElse(null),
                        coupons.isEmpty() ? null : coupons.stream()
                            .map(CouponDetail::discountAmount).filter(Objects::nonNull)
                            .reduce(BigDecimal.ZERO, BigDecimal::add),
                        coupons.isEmpty() ? null : coupons);
                }));
    }

    private Mono<CouponDetail> toCouponDetail(CouponUsage usage) {
        return customerCouponRepository.findById(usage.getCustomerCouponId())
            .flatMap(customerCoupon -> couponRepository.findById(customerCoupon.getCouponId()))
            .map(coupon -> CouponDetail.builder()
                .customerCouponId(usage.getCustomerCouponId())
                .couponName(coupon.getName())
                .discountAmount(usage.getDiscountAmount())
                .build());
    }

    @Override
    public Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId,
        OrderUcQuery query, Pageable pageable) {
        var keyword = query.keyword();
        var matchingItems = StringUtils.hasText(keyword)
            ? entityTemplate.select(OrderItem.class)
                .matching(Query.query(Criteria.where("itemTitle").like("%" + keyword + "%")
                    .ignoreCase(true)))
                .all().map(OrderItem::getOrderId).distinct().collectList()
            : Mono.just(List.<Long>of());
        return matchingItems.flatMap(orderIds -> {
            var criteria = Criteria.where("customerId").is(customerId)
                .and("deletedAt").isNull();
            if (StringUtils.hasText(keyword)) {
                var byCode = Criteria.where("orderCode").like("%" + keyword + "%");
                criteria = criteria.and(orderIds.isEmpty() ? byCode
                    : byCode.or(Criteria.where("id").in(orderIds)));
            }
            if (!CollectionUtils.isEmpty(query.statuses())) {
                criteria = criteria.and("status").in(query.statuses());
            }
            if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
                criteria = criteria.and("paymentStatus").in(query.paymentStatuses());
            }
            if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
                criteria = criteria.and("fulfillmentStatus").in(query.fulfillmentStatuses());
            }
            var select = Query.query(criteria);
            return entityTemplate.select(select.with(pageable), Order.class).collectList()
                .flatMap(orders -> ReactivePageableExecutionUtils.getPage(orders, pageable,
                    entityTemplate.count(select, Order.class)))
                .flatMap(page -> page.isEmpty()
                    ? Mono.just(page.map(order -> OrderViewMapper.toUserOrderResponse(order,
                        List.of())))
                    : orderItemRepository.findAllByOrderIdIn(
                            page.stream().map(Order::getId).toList())
                        .collectMultimap(OrderItem::getOrderId)
                        .map(items -> page.map(order -> OrderViewMapper.toUserOrderResponse(
                            order, items.getOrDefault(order.getId(), List.of())))));
        });
    }

    @Override
    public Mono<Void> markOrderAsReceived(Long customerId, String orderCode) {
        return findOrder(customerId, orderCode)
            .filter(order -> Order.OrderStatus.OPEN.equals(order.getStatus())
                && Order.OrderPaymentStatus.PAID.equals(order.getPaymentStatus())
                && Order.OrderFulfillmentStatus.FULFILLED.equals(order.getFulfillmentStatus()))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.cannotMarkAsReceived", null,
                "Only a paid order that has been fulfilled can be marked as received.")))
            .flatMap(order -> entityTemplate.update(Order.class)
                .matching(Query.query(Criteria.where("id").is(order.getId())
                    .and("status").is(Order.OrderStatus.OPEN)))
                .apply(Update.update("status", Order.OrderStatus.ARCHIVED)
                    .set("updatedAt", clock.instant()))
                .filter(rows -> rows > 0)
                .switchIfEmpty(Mono.error(OrderServiceImpl::statusChanged))
                .then(orderTimelineService.recordEvent(order.getId(),
                    OrderTimelineActions.ORDER_ARCHIVED, "ORDER", order.getStatus().name(),
                    Order.OrderStatus.ARCHIVED.name(), "Received by the customer",
                    Map.of("orderCode", order.getOrderCode()), null))
                .as(tx::transactional));
    }

    @Override
    public Mono<Void> cancelOrder(Long customerId, String orderCode) {
        return findOrder(customerId, orderCode)
            .filter(order -> Order.OrderStatus.OPEN.equals(order.getStatus())
                && UNPAID.contains(order.getPaymentStatus()))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.order.onlyUnpaidCanBeCancelled", null,
                "Only unpaid orders can be cancelled")))
            .flatMap(order -> cancel(order, OrderTimelineActions.ORDER_CANCELLED,
                "Order cancelled by the customer"));
    }

    @Override
    public Mono<Long> cancelExpiredOrders() {
        return entityTemplate.select(Order.class)
            .matching(Query.query(Criteria.where("status").is(Order.OrderStatus.OPEN)
                .and("paymentStatus").in(UNPAID)
                .and("deletedAt").isNull()
                .and("expireAt").lessThan(clock.instant())))
            .all()
            .concatMap(order -> cancel(order, OrderTimelineActions.ORDER_EXPIRED,
                    "Order expired unpaid")
                .thenReturn(order)
                .onErrorResume(e -> {
                    log.warn("Failed to cancel expired order {}: {}", order.getOrderCode(),
                        e.getMessage());
                    return Mono.empty();
                }))
            .count();
    }

    /**
     * Cancels the unpaid order and gives back what it took: stock, discount and coupons; its
     * open payment sessions are cancelled.
     */
    private Mono<Void> cancel(Order order, String action, String message) {
        var now = clock.instant();
        var updateOrder = entityTemplate.update(Order.class)
            .matching(Query.query(Criteria.where("id").is(order.getId())
                .and("status").is(Order.OrderStatus.OPEN)
                .and("paymentStatus").in(UNPAID)))
            .apply(Update.update("status", Order.OrderStatus.CANCELLED)
                .set("paymentStatus", Order.OrderPaymentStatus.CANCELLED)
                .set("updatedAt", now))
            .filter(rows -> rows > 0)
            .switchIfEmpty(Mono.error(OrderServiceImpl::statusChanged));
        var cancelSessions = entityTemplate.update(PaymentSession.class)
            .matching(Query.query(Criteria.where("orderId").is(order.getId())
                .and("status").is(PaymentSession.PaymentSessionStatus.PENDING)))
            .apply(Update.update("status", PaymentSession.PaymentSessionStatus.CANCELLED)
                .set("updatedAt", now));
        var restoreStocks = orderItemRepository.findAllByOrderId(order.getId())
            .concatMap(item -> productVariantRepository.restoreStock(
                item.getProductVariantId(), item.getQuantity()))
            .then();
        return updateOrder
            .then(cancelSessions)
            .then(restoreStocks)
            .then(discountService.restoreUsage(order.getId()))
            .then(couponService.restoreUsage(order.getId()))
            .then(orderTimelineService.recordEvent(order.getId(), action, "ORDER",
                order.getPaymentStatus().name(), Order.OrderPaymentStatus.CANCELLED.name(),
                message, Map.of("orderCode", order.getOrderCode()), null))
            .then(eventPublisher.publishEvent(
                source -> new OrderCancelledEvent(source, order.getId())))
            .as(tx::transactional);
    }

    @Override
    public Mono<Void> refreshFulfillmentStatus(Order order) {
        return orderItemRepository.findAllByOrderId(order.getId()).collectList()
            .map(OrderServiceImpl::fulfillmentStatus)
            .filter(status -> !status.equals(order.getFulfillmentStatus()))
            .flatMap(status -> orderRepository.updateFulfillmentStatus(order.getId(), status,
                    order.getFulfillmentStatus())
                .filter(rows -> rows > 0)
                .flatMap(rows -> orderTimelineService.recordEvent(order.getId(),
                    OrderTimelineActions.FULFILLMENT_STATUS_CHANGED, "FULFILLMENT",
                    order.getFulfillmentStatus().name(), status.name(),
                    "Fulfillment status changed",
                    Map.of("orderCode", order.getOrderCode()), null)));
    }

    private static Order.OrderFulfillmentStatus fulfillmentStatus(Collection<OrderItem> items) {
        var fulfilled = items.stream().mapToInt(item -> Optional.ofNullable(
            item.getFulfilledQuantity()).orElse(0)).sum();
        var ordered = items.stream().mapToInt(OrderItem::getQuantity).sum();
        return fulfilled >= ordered ? Order.OrderFulfillmentStatus.FULFILLED
            : fulfilled > 0 ? Order.OrderFulfillmentStatus.PARTIALLY_FULFILLED
            : Order.OrderFulfillmentStatus.PENDING;
    }

    private Mono<Order> findOrder(Long customerId, String orderCode) {
        return orderRepository.findByOrderCodeAndCustomerIdAndDeletedAtIsNull(orderCode,
                customerId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderCode},
                "Order not found")));
    }

    private static BadRequestException statusChanged() {
        return new BadRequestException("problemDetail.ecommerce.order.failedToUpdateStatus",
            null, "Failed to update order status, it may have been changed");
    }
}
