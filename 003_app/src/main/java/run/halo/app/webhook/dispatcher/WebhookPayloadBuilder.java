package run.halo.app.webhook.dispatcher;

import java.time.Instant;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.FulfillmentLabel;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.repository.FulfillmentLabelRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;

import tools.jackson.databind.json.JsonMapper;

/**
 * Shared payload envelope construction for webhook dispatching.
 *
 * <p>Encapsulates the logic for building JSON payloads with consistent envelope structure
 * (eventType, timestamp, webhookId, data).
 * Uses Jackson 3.x {@link JsonMapper} for JSON serialization.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WebhookPayloadBuilder {

    private final OrderRepository orderRepository;
    private final OrderItemRepository orderItemRepository;
    private final FulfillmentRepository fulfillmentRepository;
    private final FulfillmentLabelRepository fulfillmentLabelRepository;

    /** Thread-safe Jackson mapper shared across all instances. */
    private static final JsonMapper JSON_MAPPER = JsonMapper.shared();

    /**
     * Builds the standard envelope JSON payload wrapping order details.
     *
     * @param eventType the event type identifier
     * @param webhookId the webhook configuration ID
     * @param orderId   the order ID
     * @return a Mono emitting the serialized JSON string, or empty if order not found
     */
    public Mono<String> buildOrderPayload(String eventType, Long webhookId, Long orderId) {
        return this.orderRepository.findById(orderId)
            .switchIfEmpty(Mono.<Order>fromRunnable(() ->
                log.warn("Order [{}] not found for webhook event [{}], skipping.", orderId, eventType)))
            .flatMap(order -> this.orderItemRepository.findAllByOrderId(orderId)
                .collectList()
                .map(items -> buildOrderEnvelope(eventType, webhookId, order, items)));
    }

    /**
     * Builds the fulfillment-specific payload including order, fulfillment and its labels.
     *
     * <p>The fulfillment part carries its id, type, status and labels.
     *
     * @param eventType     the event type identifier
     * @param webhookId     the webhook configuration ID
     * @param fulfillmentId the fulfillment ID
     * @return a Mono emitting the serialized JSON string, or empty if not found
     */
    public Mono<String> buildFulfillmentPayload(String eventType, Long webhookId,
        Long fulfillmentId) {
        return this.fulfillmentRepository.findById(fulfillmentId)
            .switchIfEmpty(Mono.<Fulfillment>fromRunnable(() ->
                log.warn("Fulfillment [{}] not found, skipping.", fulfillmentId)))
            .flatMap(fulfillment -> this.orderRepository.findById(fulfillment.getOrderId())
                .flatMap(order -> this.orderItemRepository.findAllByOrderId(order.getId())
                    .collectList()
                    .flatMap(items -> this.fulfillmentLabelRepository
                        .findAllByFulfillmentIdIn(java.util.List.of(fulfillmentId))
                        .collectList()
                        .map(labels -> buildFulfillmentEnvelope(eventType, webhookId, order,
                            items, fulfillment, labels)))));
    }

    /**
     * Builds a test/ping payload with sample order data for verifying webhook connectivity.
     *
     * <p>Does not query the database — uses placeholder data.
     *
     * @param eventType the event type identifier
     * @param webhookId the webhook configuration ID
     * @return a Mono emitting the serialized JSON string
     */
    public Mono<String> buildTestPayload(String eventType, Long webhookId) {
        try {
            var envelope = new WebhookPayload(
                eventType,
                Instant.now().toString(),
                webhookId,
                Map.of(
                    "order", Map.ofEntries(
                        Map.entry("id", 0L),
                        Map.entry("orderCode", "TEST-ORDER"),
                        Map.entry("status", "OPEN"),
                        Map.entry("paymentStatus", "PAID"),
                        Map.entry("fulfillmentStatus", "PENDING"),
                        Map.entry("totalAmount", new java.math.BigDecimal("0.00")),
                        Map.entry("paidAmount", new java.math.BigDecimal("0.00")),
                        Map.entry("createdAt", Instant.now().toString()),
                        Map.entry("updatedAt", Instant.now().toString()),
                        Map.entry("shippingAddress", Map.of("recipientName", "Test Customer",
                            "phone", "13800000000")),
                        Map.entry("items", java.util.List.of(Map.of(
                            "id", 0L,
                            "itemTitle", "Test Product",
                            "quantity", 1,
                            "unitPrice", new java.math.BigDecimal("0.00"),
                            "subtotal", new java.math.BigDecimal("0.00")
                        )))
                    )
                )
            );
            return Mono.just(JSON_MAPPER.writeValueAsString(envelope));
        } catch (RuntimeException e) {
            return Mono.error(new RuntimeException(
                "Failed to serialize test payload", e));
        }
    }

    private String buildOrderEnvelope(String eventType, Long webhookId, Order order,
        java.util.List<OrderItem> items) {
        try {
            var envelope = new WebhookPayload(
                eventType,
                Instant.now().toString(),
                webhookId,
                Map.of("order", buildOrderData(order, items))
            );
            return JSON_MAPPER.writeValueAsString(envelope);
        } catch (RuntimeException e) {
            throw new RuntimeException("Failed to serialize webhook payload", e);
        }
    }

    private String buildFulfillmentEnvelope(String eventType, Long webhookId, Order order,
        java.util.List<OrderItem> items, Fulfillment fulfillment,
        java.util.List<FulfillmentLabel> labels) {
        try {
            var envelope = new WebhookPayload(
                eventType,
                Instant.now().toString(),
                webhookId,
                Map.of(
                    "order", buildOrderData(order, items),
                    "fulfillment", Map.of(
                        "id", fulfillment.getId(),
                        "type", fulfillment.getType() != null ? fulfillment.getType() : "",
                        "status", fulfillment.getStatus() != null
                            ? fulfillment.getStatus() : "",
                        "labels", labels
                    )
                )
            );
            return JSON_MAPPER.writeValueAsString(envelope);
        } catch (RuntimeException e) {
            throw new RuntimeException("Failed to serialize webhook payload", e);
        }
    }

    private Map<String, Object> buildOrderData(Order order, java.util.List<OrderItem> items) {
        var data = new java.util.HashMap<String, Object>();
        data.put("id", order.getId());
        data.put("orderCode", order.getOrderCode());
        data.put("status", order.getStatus() != null ? order.getStatus().name() : null);
        data.put("paymentStatus", order.getPaymentStatus() != null
            ? order.getPaymentStatus().name() : null);
        data.put("fulfillmentStatus", order.getFulfillmentStatus() != null
            ? order.getFulfillmentStatus().name() : null);
        data.put("refundStatus", order.getRefundStatus() != null
            ? order.getRefundStatus().name() : null);
        data.put("subtotalAmount", order.getSubtotalAmount());
        data.put("discountAmount", order.getDiscountAmount());
        data.put("shippingAmount", order.getShippingAmount());
        data.put("totalAmount", order.getTotalAmount());
        data.put("paidAmount", order.getPaidAmount());
        data.put("customerNotes", order.getCustomerNotes());
        data.put("paidAt", order.getPaidAt());
        data.put("createdAt", order.getCreatedAt());
        data.put("updatedAt", order.getUpdatedAt());
        data.put("shippingAddress", order.getShippingAddress());
        data.put("items", items);
        return data;
    }

    record WebhookPayload(
        String eventType,
        String timestamp,
        Long webhookId,
        Map<String, Object> data
    ) {
    }
}
