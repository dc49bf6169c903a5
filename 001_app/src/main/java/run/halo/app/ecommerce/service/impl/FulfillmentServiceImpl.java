package run.halo.app.ecommerce.service.impl;

import java.time.Clock;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalEventPublisher;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.FulfillmentItem;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderTimelineActions;
import run.halo.app.ecommerce.event.FulfillmentShippedEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.fulfillment.FulfillmentQueue;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentLabelRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * A virtual fulfillment is processed by the fulfillment queue; once it completes, or as soon as
 * a shipping one is made, its items count as fulfilled and the order's fulfillment state
 * follows.
 */
@Service
@RequiredArgsConstructor
class FulfillmentServiceImpl implements FulfillmentService {

    private final FulfillmentRepository fulfillmentRepository;

    private final FulfillmentItemRepository fulfillmentItemRepository;

    private final FulfillmentLabelRepository fulfillmentLabelRepository;

    private final FulfillmentHistoryRepository fulfillmentHistoryRepository;

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final OrderService orderService;

    private final OrderTimelineService orderTimelineService;

    private final FulfillmentQueue fulfillmentQueue;

    private final R2dbcEntityTemplate entityTemplate;

    private final TransactionalOperator tx;

    private final TransactionalEventPublisher eventPublisher;

    private final Clock clock = Clock.systemUTC();

    @Override
    public Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId) {
        return fulfillmentRepository.findAllByOrderIdOrderByIdAsc(orderId)
            .concatMap(this::toConsoleResponse);
    }

    @Override
    public Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId,
        FulfillmentRequest request) {
        return orderRepository.findById(orderId)
            .filter(order -> order.getDeletedAt() == null)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderId},
                "Order not found")))
            .filter(order -> Order.OrderStatus.OPEN.equals(order.getStatus())
                && Order.OrderPaymentStatus.PAID.equals(order.getPaymentStatus()))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.fulfillment.orderNotPaid", null,
                "Only open, paid orders can be fulfilled.")))
            .flatMap(order -> orderItemRepository.findAllByOrderId(orderId)
                .filter(item -> request.orderItemIds() != null
                    ? request.orderItemIds().contains(item.getId())
                    : fulfilled(item) < item.getQuantity())
                .collectList()
                .filter(items -> !items.isEmpty())
                .switchIfEmpty(Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.fulfillment.noItems", null,
                    "There are no items to fulfill.")))
                .flatMap(items -> create(order, items, request)))
            .flatMap(this::toConsoleResponse);
    }

    private Mono<Fulfillment> create(Order order, List<OrderItem> items,
        FulfillmentRequest request) {
        var shipping = FulfillmentRequest.Method.SHIPPING.equals(request.method());
        var now = clock.instant();
        var fulfillment = Fulfillment.builder()
            .orderId(order.getId())
            .type(request.method().name())
            .status(shipping ? FulfillmentStatus.COMPLETED : FulfillmentStatus.PENDING)
            .retryCount(0)
            .completedAt(shipping ? now : null)
            .updatedAt(now)
            .build();
        return fulfillmentRepository.save(fulfillment)
            .delayUntil(saved -> fulfillmentItemRepository.saveAll(items.stream()
                .map(item -> FulfillmentItem.builder()
                    .fulfillmentId(saved.getId())
                    .orderItemId(item.getId())
                    .build())
                .toList()))
            .delayUntil(saved -> fulfillmentHistoryRepository.save(FulfillmentHistory.builder()
                .fulfillmentId(saved.getId())
                .action("REQUESTED")
                .statusAfter(saved.getStatus().name())
                .message("Requested by admin")
                .operator("ADMIN")
                .createdAt(now)
                .build()))
            .delayUntil(saved -> orderTimelineService.recordEvent(order.getId(),
                OrderTimelineActions.FULFILLMENT_REQUESTED, "FULFILLMENT", null,
                saved.getStatus().name(), "Fulfillment requested",
                Map.of("fulfillmentId", saved.getId(), "method", saved.getType()), null))
            .delayUntil(saved -> shipping ? ship(saved, request) : Mono.empty())
            .as(tx::transactional)
            .doOnNext(saved -> {
                if (!shipping) {
                    fulfillmentQueue.enqueue(saved.getId());
                }
            });
    }

    private Mono<Void> ship(Fulfillment fulfillment, FulfillmentRequest request) {
        var label = StringUtils.hasText(request.trackingNumber())
            ? fulfillmentLabelRepository.save(FulfillmentLabel.builder()
                .fulfillmentId(fulfillment.getId())
                .carrier(request.carrier())
                .trackingNumber(request.trackingNumber())
                .trackingUrl(request.trackingUrl())
                .build()).then()
            : Mono.<Void>empty();
        return label.then(markItemsFulfilled(fulfillment))
            .then(eventPublisher.publishEvent(
                source -> new FulfillmentShippedEvent(source, fulfillment.getId())));
    }

    @Override
    public Mono<Void> markItemsFulfilled(Fulfillment fulfillment) {
        return fulfillmentItemRepository.findAllByFulfillmentId(fulfillment.getId())
            .concatMap(item -> orderItemRepository.findById(item.getOrderItemId()))
            .concatMap(orderItem -> {
                orderItem.setFulfilledQuantity(orderItem.getQuantity());
                return orderItemRepository.save(orderItem);
            })
            .then(orderRepository.findById(fulfillment.getOrderId()))
            .flatMap(orderService::refreshFulfillmentStatus);
    }

    @Override
    public Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId) {
        return orderRepository.findByOrderCodeAndCustomerIdAndDeletedAtIsNull(orderCode,
                customerId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderCode},
                "Order not found")))
            .flatMapMany(order -> orderItemRepository.findAllByOrderId(order.getId())
                .collectMap(OrderItem::getId)
                .flatMapMany(orderItems -> fulfillmentRepository
                    .findAllByOrderIdOrderByIdAsc(order.getId())
                    .concatMap(fulfillment -> Mono.zip(
                            fulfillmentItemRepository.findAllByFulfillmentId(fulfillment.getId())
                                .map(item -> orderItems.get(item.getOrderItemId()))
                                .map(item -> new FulfillmentUcResponse.Item(item.getId(),
                                    item.getItemTitle(), item.getQuantity()))
                                .collectList(),
                            labels(fulfillment.getId())
                                .map(label -> new FulfillmentUcResponse.Label(label.getCarrier(),
                                    label.getTrackingNumber(), label.getTrackingUrl()))
                                .collectList())
                        .map(tuple -> FulfillmentUcResponse.builder()
                            .id(fulfillment.getId())
                            .type(fulfillment.getType())
                            .status(fulfillment.getStatus())
                            .items(tuple.getT1())
                            .labels(tuple.getT2())
                            .completedAt(fulfillment.getCompletedAt())
                            .build()))));
    }

    @Override
    public Flux<Long> findRetryableFulfillments(int maxRetryCount) {
        return entityTemplate.select(Fulfillment.class)
            .matching(Query.query(Criteria.where("status").is(FulfillmentStatus.FAILED)
                .and("retryCount").lessThan(maxRetryCount)
                .and("nextRetryAt").lessThanOrEquals(clock.instant())))
            .all()
            .map(Fulfillment::getId);
    }

    private Mono<FulfillmentConsoleResponse> toConsoleResponse(Fulfillment fulfillment) {
        return Mono.zip(fulfillmentItemRepository.findAllByFulfillmentId(fulfillment.getId())
                    .map(FulfillmentItem::getOrderItemId).collectList(),
                labels(fulfillment.getId()).collectList())
            .map(tuple -> FulfillmentConsoleResponse.builder()
                .id(fulfillment.getId())
                .orderId(fulfillment.getOrderId())
                .type(fulfillment.getType())
                .status(fulfillment.getStatus())
                .orderItemIds(tuple.getT1())
                .labels(tuple.getT2())
                .failureMessage(fulfillment.getFailureMessage())
                .retryCount(fulfillment.getRetryCount())
                .nextRetryAt(fulfillment.getNextRetryAt())
                .processedAt(fulfillment.getProcessedAt())
                .completedAt(fulfillment.getCompletedAt())
                .build());
    }

    private Flux<FulfillmentLabel> labels(Long fulfillmentId) {
        return fulfillmentLabelRepository.findAllByFulfillmentIdIn(List.of(fulfillmentId));
    }

    private static int fulfilled(OrderItem item) {
        return item.getFulfilledQuantity() != null ? item.getFulfilledQuantity() : 0;
    }
}
