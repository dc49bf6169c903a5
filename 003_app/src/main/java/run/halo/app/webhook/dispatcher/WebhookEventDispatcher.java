package run.halo.app.webhook.dispatcher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEvent;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.event.FulfillmentCompletedEvent;
import run.halo.app.ecommerce.event.FulfillmentShippedEvent;
import run.halo.app.ecommerce.event.OrderCancelledEvent;
import run.halo.app.ecommerce.event.OrderCreatedEvent;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.event.PaymentCancelledEvent;
import run.halo.app.ecommerce.event.PaymentFailedEvent;
import run.halo.app.webhook.WebhookEventType;
import run.halo.app.webhook.entity.DeliveryStatus;
import run.halo.app.webhook.entity.Webhook;
import run.halo.app.webhook.entity.WebhookDeliveryLog;
import run.halo.app.webhook.repository.WebhookDeliveryLogRepository;
import run.halo.app.webhook.repository.WebhookEventRepository;
import run.halo.app.webhook.repository.WebhookRepository;

import tools.jackson.databind.json.JsonMapper;

/**
 * Delivers shop events to the enabled webhooks that subscribe to them.
 *
 * <p>Each attempt is a {@link WebhookDeliveryLog}. The payload is posted as JSON with the
 * headers {@code X-Webhook-Event}, {@code X-Webhook-Delivery} and, where the webhook has a
 * secret, {@code X-Webhook-Signature: sha256=<hex HMAC-SHA256 of the body>}. A 2xx answer
 * delivers; otherwise the log becomes {@code RETRYING} with its next retry 1, 2, 4 and 8
 * minutes later, and {@link WebhookRetryScheduler} makes each retry a new log of the same
 * delivery, up to {@value #MAX_ATTEMPTS} attempts; then it is {@code FAILED}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WebhookEventDispatcher {

    /**
     * The event type of the test deliveries.
     */
    public static final String TEST_EVENT_TYPE = "TEST";

    private static final int MAX_ATTEMPTS = 5;

    private static final Duration FIRST_RETRY_DELAY = Duration.ofMinutes(1);

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private static final JsonMapper JSON_MAPPER = JsonMapper.shared();

    private final WebhookRepository webhookRepository;
    private final WebhookEventRepository webhookEventRepository;
    private final WebhookDeliveryLogRepository deliveryLogRepository;
    private final WebhookPayloadBuilder payloadBuilder;
    private final WebClient webClient = WebClient.create();

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true,
        classes = {OrderCreatedEvent.class, OrderPaidEvent.class, OrderCancelledEvent.class,
            PaymentFailedEvent.class, PaymentCancelledEvent.class, FulfillmentShippedEvent.class,
            FulfillmentCompletedEvent.class})
    Mono<Void> onShopEvent(ApplicationEvent event) {
        return switch (event) {
            case OrderCreatedEvent e -> dispatchOrder(WebhookEventType.ORDER_CREATED,
                e.getOrderId());
            case OrderPaidEvent e -> dispatchOrder(WebhookEventType.ORDER_PAID, e.getOrderId());
            case OrderCancelledEvent e -> dispatchOrder(WebhookEventType.ORDER_CANCELLED,
                e.getOrderId());
            case PaymentFailedEvent e -> dispatchOrder(WebhookEventType.PAYMENT_FAILED,
                e.getOrderId());
            case PaymentCancelledEvent e -> dispatchOrder(WebhookEventType.PAYMENT_CANCELLED,
                e.getOrderId());
            case FulfillmentShippedEvent e -> dispatchFulfillment(
                WebhookEventType.FULFILLMENT_SHIPPED, e.getFulfillmentId());
            case FulfillmentCompletedEvent e -> dispatchFulfillment(
                WebhookEventType.FULFILLMENT_COMPLETED, e.getFulfillmentId());
            default -> Mono.empty();
        };
    }

    private Mono<Void> dispatchOrder(WebhookEventType type, Long orderId) {
        return dispatch(type,
            webhookId -> payloadBuilder.buildOrderPayload(type.name(), webhookId, orderId));
    }

    private Mono<Void> dispatchFulfillment(WebhookEventType type, Long fulfillmentId) {
        return dispatch(type, webhookId -> payloadBuilder.buildFulfillmentPayload(type.name(),
            webhookId, fulfillmentId));
    }

    private Mono<Void> dispatch(WebhookEventType type, Function<Long, Mono<String>> payload) {
        return webhookEventRepository.findAllByEventType(type.name())
            .flatMap(mapping -> webhookRepository.findById(mapping.getWebhookId()))
            .filter(webhook -> Boolean.TRUE.equals(webhook.getEnabled()))
            .flatMap(webhook -> payload.apply(webhook.getId())
                .flatMap(body -> deliver(webhook, type.name(), body)))
            .onErrorResume(e -> {
                log.error("Failed to deliver webhook event [{}]", type, e);
                return Mono.empty();
            })
            .then();
    }

    /**
     * Delivers a test event with sample order data to the webhook.
     *
     * @return the log of the attempt
     */
    public Mono<WebhookDeliveryLog> sendTestEvent(Webhook webhook) {
        return payloadBuilder.buildTestPayload(TEST_EVENT_TYPE, webhook.getId())
            .flatMap(body -> deliver(webhook, TEST_EVENT_TYPE, body));
    }

    private Mono<WebhookDeliveryLog> deliver(Webhook webhook, String eventType, String body) {
        var pending = WebhookDeliveryLog.builder()
            .webhookId(webhook.getId())
            .eventType(eventType)
            .requestUrl(webhook.getUrl())
            .requestBody(body)
            .attemptNumber(1)
            .deliveryId(UUID.randomUUID().toString())
            .status(DeliveryStatus.PENDING.name())
            .createdAt(Instant.now())
            .build();
        return deliveryLogRepository.save(pending).flatMap(saved -> attempt(webhook, saved));
    }

    /**
     * Makes the next attempt of a delivery: a pending log is attempted itself; a log that
     * waits for its retry ends as failed, and the retry is a new log after it.
     */
    public Mono<Void> retryDelivery(WebhookDeliveryLog deliveryLog) {
        Mono<WebhookDeliveryLog> next = Mono.just(deliveryLog);
        if (DeliveryStatus.RETRYING.name().equals(deliveryLog.getStatus())) {
            var retry = WebhookDeliveryLog.builder()
                .webhookId(deliveryLog.getWebhookId())
                .eventType(deliveryLog.getEventType())
                .requestUrl(deliveryLog.getRequestUrl())
                .requestBody(deliveryLog.getRequestBody())
                .attemptNumber(deliveryLog.getAttemptNumber() + 1)
                .deliveryId(deliveryLog.getDeliveryId())
                .parentLogId(deliveryLog.getId())
                .status(DeliveryStatus.PENDING.name())
                .createdAt(Instant.now())
                .build();
            deliveryLog.setStatus(DeliveryStatus.FAILED.name());
            deliveryLog.setNextRetryAt(null);
            next = deliveryLogRepository.save(deliveryLog).then(deliveryLogRepository.save(retry));
        }
        return next.flatMap(attempt -> webhookRepository.findById(attempt.getWebhookId())
                .flatMap(webhook -> attempt(webhook, attempt)))
            .then();
    }

    private Mono<WebhookDeliveryLog> attempt(Webhook webhook, WebhookDeliveryLog deliveryLog) {
        var headers = new LinkedHashMap<String, String>();
        headers.put(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
        headers.put("X-Webhook-Event", deliveryLog.getEventType());
        headers.put("X-Webhook-Delivery", deliveryLog.getDeliveryId());
        if (StringUtils.isNotBlank(webhook.getSecret())) {
            headers.put("X-Webhook-Signature",
                "sha256=" + sign(webhook.getSecret(), deliveryLog.getRequestBody()));
        }
        deliveryLog.setRequestUrl(webhook.getUrl());
        deliveryLog.setRequestHeaders(JSON_MAPPER.writeValueAsString(headers));
        return webClient.post()
            .uri(webhook.getUrl())
            .headers(h -> headers.forEach(h::set))
            .bodyValue(deliveryLog.getRequestBody())
            .exchangeToMono(response -> response.bodyToMono(String.class)
                .defaultIfEmpty("")
                .map(responseBody -> {
                    deliveryLog.setResponseStatus(response.statusCode().value());
                    deliveryLog.setResponseHeaders(JSON_MAPPER.writeValueAsString(
                        response.headers().asHttpHeaders().toSingleValueMap()));
                    deliveryLog.setResponseBody(responseBody);
                    deliveryLog.setSuccess(response.statusCode().is2xxSuccessful());
                    deliveryLog.setErrorMessage(deliveryLog.getSuccess() ? null
                        : "Answered with HTTP " + response.statusCode().value());
                    return deliveryLog;
                }))
            .timeout(TIMEOUT)
            .onErrorResume(e -> {
                deliveryLog.setSuccess(false);
                deliveryLog.setErrorMessage(e.toString());
                return Mono.just(deliveryLog);
            })
            .elapsed()
            .flatMap(timed -> {
                var done = timed.getT2();
                done.setDurationMs((int) timed.getT1().longValue());
                done.setNextRetryAt(null);
                if (Boolean.TRUE.equals(done.getSuccess())) {
                    done.setStatus(DeliveryStatus.DELIVERED.name());
                } else if (done.getAttemptNumber() < MAX_ATTEMPTS) {
                    done.setStatus(DeliveryStatus.RETRYING.name());
                    done.setNextRetryAt(Instant.now().plus(
                        FIRST_RETRY_DELAY.multipliedBy(1L << (done.getAttemptNumber() - 1))));
                } else {
                    done.setStatus(DeliveryStatus.FAILED.name());
                }
                return deliveryLogRepository.save(done);
            });
    }

    private static String sign(String secret, String body) {
        try {
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA256 is not available", e);
        }
    }
}
