package run.halo.app.ecommerce.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Clock;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderTimeline;
import run.halo.app.ecommerce.entity.OrderTimelineActions;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.OrderTimelineRepository;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;

@Service
@RequiredArgsConstructor
class OrderTimelineServiceImpl implements OrderTimelineService {

    private static final TypeReference<Map<String, Object>> METADATA = new TypeReference<>() {
    };

    private final OrderTimelineRepository timelineRepository;

    private final OrderRepository orderRepository;

    private final Clock clock = Clock.systemUTC();

    @Override
    public Flux<AdminOrderTimelineResponse> listByOrderId(Long orderId) {
        return timelineRepository.findAllByOrderIdOrderByIdAsc(orderId)
            .map(OrderTimelineServiceImpl::toResponse);
    }

    @Override
    public Mono<AdminOrderTimelineResponse> addAdminNote(Long orderId,
        OrderTimelineNoteRequest request) {
        return orderRepository.findById(orderId)
            .filter(order -> order.getDeletedAt() == null)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.order.notFound", new Object[] {orderId},
                "Order not found")))
            .flatMap(order -> save(orderId, OrderTimelineActions.ADMIN_NOTE_ADDED, "ADMIN",
                null, null, request.content(), null, null))
            .map(OrderTimelineServiceImpl::toResponse);
    }

    @Override
    public Mono<Void> recordEvent(Long orderId, String action, String category,
        @Nullable String fromStatus, @Nullable String toStatus, String message,
        @Nullable Map<String, Object> metadata, @Nullable String operator) {
        return save(orderId, action, category, fromStatus, toStatus, message, metadata, operator)
            .then();
    }

    private Mono<OrderTimeline> save(Long orderId, String action, String category,
        @Nullable String fromStatus, @Nullable String toStatus, String message,
        @Nullable Map<String, Object> metadata, @Nullable String operator) {
        var username = operator != null ? Mono.just(operator) : SecurityUtils.currentUsername();
        return username.map(Optional::of)
            .defaultIfEmpty(Optional.empty())
            .flatMap(who -> timelineRepository.save(OrderTimeline.builder()
                .orderId(orderId)
                .action(action)
                .category(category)
                .fromStatus(fromStatus)
                .toStatus(toStatus)
                .message(message)
                .metadata(metadata != null ? JsonUtils.objectToJson(metadata) : null)
                .operator(who.orElse(null))
                .createdAt(clock.instant())
                .build()));
    }

    private static AdminOrderTimelineResponse toResponse(OrderTimeline timeline) {
        return AdminOrderTimelineResponse.builder()
            .id(timeline.getId())
            .orderId(timeline.getOrderId())
            .action(timeline.getAction())
            .category(timeline.getCategory())
            .fromStatus(timeline.getFromStatus())
            .toStatus(timeline.getToStatus())
            .message(timeline.getMessage())
            .metadata(timeline.getMetadata() != null
                ? JsonUtils.jsonToObject(timeline.getMetadata(), METADATA) : null)
            .operator(timeline.getOperator())
            .createdAt(timeline.getCreatedAt())
            .build();
    }
}
