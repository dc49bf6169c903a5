package run.halo.app.webhook;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.awaitility.Awaitility.await;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.event.FulfillmentShippedEvent;
import run.halo.app.ecommerce.event.OrderCreatedEvent;
import run.halo.app.ecommerce.event.OrderPaidEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.webhook.dispatcher.WebhookRetryScheduler;
import run.halo.app.webhook.entity.WebhookDeliveryLog;
import run.halo.app.webhook.model.WebhookRequest;
import run.halo.app.webhook.repository.WebhookDeliveryLogRepository;
import run.halo.app.webhook.repository.WebhookRepository;
import run.halo.app.webhook.service.WebhookService;

/**
 * The webhook console as an admin calls it, and the service and dispatcher behind its licence
 * check, delivering to a local HTTP server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class WebhookTest {

    private static final String CONSOLE = "/apis/console.api.webhook.halo.run/v1alpha1/webhooks";

    @Autowired
    WebTestClient webClient;

    @Autowired
    WebhookService webhookService;

    @Autowired
    WebhookRepository webhookRepository;

    @Autowired
    WebhookDeliveryLogRepository deliveryLogRepository;

    @Autowired
    WebhookRetryScheduler retryScheduler;

    @Autowired
    ApplicationEventPublisher eventPublisher;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    OrderItemRepository orderItemRepository;

    @Autowired
    FulfillmentRepository fulfillmentRepository;

    private HttpServer listener;

    private final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    private final AtomicInteger failuresLeft = new AtomicInteger();

    @BeforeEach
    void startListener() throws IOException {
        listener = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        listener.createContext("/hook", exchange -> {
            received.add(Map.of("body",
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                "signature", exchange.getRequestHeaders().getFirst("X-Webhook-Signature")));
            exchange.sendResponseHeaders(failuresLeft.getAndDecrement() > 0 ? 500 : 200, -1);
            exchange.close();
        });
        listener.start();
    }

    @AfterEach
    void stopListener() {
        listener.stop(0);
    }

    private WebTestClient admin() {
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    private Long createWebhook(String... eventTypes) {
        var url = "http://localhost:" + listener.getAddress().getPort() + "/hook";
        return webhookService.create(new WebhookRequest("ops", url, "s3cret", true,
            List.of(eventTypes))).block().id();
    }

    @Test
    void consoleListsEventTypesAndRefusesChangesWithoutLicence() {
        admin().get().uri(CONSOLE + "/event-types").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.length()").isEqualTo(WebhookEventType.values().length);
        admin().post().uri(CONSOLE).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("name", "ops", "url", "http://localhost/hook", "secret", "s",
                "enabled", true, "eventTypes", List.of("ORDER_PAID")))
            .exchange()
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(d -> assertThat(d.toString()).isNotBlank());
        admin().get().uri(CONSOLE + "/1/delivery-logs?status=bogus").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void testEventReachesTheListenerSignedAndIsLogged() {
        Long id = createWebhook("ORDER_PAID", "ORDER_PAID");
        assertThat(webhookService.getById(id).block().eventTypes()).containsExactly("ORDER_PAID");

        var result = webhookService.sendTestEvent(id).block();

        assertThat(received).hasSize(1);
        assertThat(received.getFirst().get("body")).contains("\"eventType\":\"TEST\"",
            "TEST-ORDER");
        assertThat(received.getFirst().get("signature")).startsWith("sha256=").hasSize(71);
        admin().get().uri(CONSOLE + "/" + id + "/delivery-logs?status=delivered").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.total").isEqualTo(1)
            .jsonPath("$.items[0].deliveryId").isEqualTo(result.deliveryId())
            .jsonPath("$.items[0].responseStatus").isEqualTo(200);
    }

    @Test
    void shopEventsReachTheWebhooksSubscribedToThem() {
        createWebhook("ORDER_PAID");
        createWebhook("FULFILLMENT_SHIPPED");
        var order = orderRepository.save(Order.builder().orderCode(UUID.randomUUID().toString())
            .status(Order.OrderStatus.OPEN).paymentStatus(Order.OrderPaymentStatus.PAID)
            .fulfillmentStatus(Order.OrderFulfillmentStatus.PENDING).build()).block();
        orderItemRepository.save(OrderItem.builder().orderId(order.getId()).quantity(2)
            .itemTitle("Mug").build()).block();
        var fulfillment = fulfillmentRepository.save(Fulfillment.builder()
            .orderId(order.getId()).status(Fulfillment.FulfillmentStatus.PENDING).build()).block();

        eventPublisher.publishEvent(new OrderCreatedEvent(this, order.getId()));
        eventPublisher.publishEvent(new OrderPaidEvent(this, order.getId()));
        eventPublisher.publishEvent(new FulfillmentShippedEvent(this, fulfillment.getId()));

        await().atMost(Duration.ofSeconds(10)).until(() -> received.size() == 2);
        assertThat(received).extracting(r -> r.get("body")).anySatisfy(body -> assertThat(body)
                .contains("\"eventType\":\"ORDER_PAID\"", order.getOrderCode(), "Mug"))
            .anySatisfy(body -> assertThat(body).contains("\"eventType\":\"FULFILLMENT_SHIPPED\"",
                "\"fulfillment\"", order.getOrderCode()))
            .noneSatisfy(body -> assertThat(body).contains("ORDER_CREATED"));
    }

    @Test
    void failedDeliveryIsRetriedByTheSchedulerAndCanBeRedelivered() {
        failuresLeft.set(1);
        Long id = createWebhook("ORDER_PAID", "ORDER_PAID");
        var first = webhookService.sendTestEvent(id).block();
        WebhookDeliveryLog failed = deliveryLogRepository.findById(first.logId()).block();
        assertThat(failed.getStatus()).isEqualTo("RETRYING");
        assertThat(failed.getNextRetryAt()).isAfter(Instant.now());

        failed.setNextRetryAt(Instant.now().minusSeconds(1));
        deliveryLogRepository.save(failed).block();
        retryScheduler.processPendingRetries();

        await().atMost(Duration.ofSeconds(10)).until(() -> received.size() == 2);
        await().atMost(Duration.ofSeconds(5)).untilAsserted(() -> {
            var logs = webhookService.listDeliveryLogs(id, PageRequest.of(0, 10), null, null,
                null).block().getItems();
            assertThat(logs).extracting("status", "attemptNumber", "parentLogId")
                .containsExactly(tuple("DELIVERED", 2, first.logId()), tuple("FAILED", 1, null));
        });

        webhookService.redeliver(id, first.logId()).block();
        assertThat(received).hasSize(3);
    }

    @Test
    void refusesUnknownEventTypesAndKeepsTheSecretOnBlankUpdate() {
        assertThatThrownBy(() -> webhookService.create(new WebhookRequest("ops",
            "http://localhost/hook", "s", true, List.of("NOPE"))).block())
            .isInstanceOf(BadRequestException.class);
        Long id = createWebhook("ORDER_PAID", "ORDER_PAID");

        webhookService.update(id, new WebhookRequest("renamed", "http://localhost/other", " ",
            false, List.of("ORDER_CREATED"))).block();

        var stored = webhookRepository.findById(id).block();
        assertThat(stored.getSecret()).isEqualTo("s3cret");
        assertThat(stored.getName()).isEqualTo("renamed");
        assertThat(webhookService.getById(id).block().eventTypes())
            .containsExactly("ORDER_CREATED");
    }
}
