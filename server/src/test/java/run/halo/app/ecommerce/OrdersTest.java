package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.mock.web.server.MockWebSession;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.HandlerStrategies;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.WebSession;
import org.springframework.web.server.session.DefaultWebSessionManager;
import org.springframework.web.server.session.WebSessionManager;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.config.OrderCodeConfig;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.fulfillment.VirtualFulfillmentProcessor;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.service.CheckoutService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderCodeConfigService;
import run.halo.app.ecommerce.service.OrderCodeGenerator;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.OrderStatisticsService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.webhook.model.WebhookRequest;
import run.halo.app.webhook.service.WebhookService;

/**
 * Checkout, orders, payments and fulfilment as the server serves them. The checkout submit is
 * gated by the product licence, so orders are made by the checkout routes' own handlers behind
 * the gate. WeChat Pay is reached through a local HTTPS proxy that refuses every call; a paid
 * notification is signed here with the test's own platform key.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class OrdersTest {

    private static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    private static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    private static final KeyPair PLATFORM_KEY = rsaKeyPair();

    private static final String API_V3_KEY = "0123456789abcdef0123456789abcdef";

    private static ServerSocket wechatPay;

    private static final List<String> wechatPayCalls = new CopyOnWriteArrayList<>();

    @Autowired
    WebTestClient webClient;

    @Autowired
    ApplicationContext context;

    @Autowired
    DatabaseClient db;

    @Autowired
    UserService userService;

    @Autowired
    CustomerService customerService;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    OrderService orderService;

    @Autowired
    PaymentSessionService paymentSessionService;

    @Autowired
    FulfillmentService fulfillmentService;

    @Autowired
    FulfillmentRepository fulfillmentRepository;

    @Autowired
    VirtualFulfillmentProcessor fulfillmentProcessor;

    @Autowired
    WebhookService webhookService;

    @Autowired
    ReactiveExtensionClient client;

    /**
     * WeChat Pay's stand-in: the JVM's HTTPS proxy, refusing every call.
     */
    @BeforeAll
    static void startWechatPay() throws Exception {
        wechatPay = new ServerSocket(0);
        Thread.ofVirtual().start(() -> {
            while (!wechatPay.isClosed()) {
                try (var socket = wechatPay.accept()) {
                    var line = new String(socket.getInputStream().readNBytes(60));
                    wechatPayCalls.add(line);
                    socket.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes());
                } catch (Exception ignored) {
                    // closed
                }
            }
        });
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(wechatPay.getLocalPort()));
    }

    @AfterAll
    static void stopWechatPay() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        wechatPay.close();
    }

    private static KeyPair rsaKeyPair() {
        try {
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String pem(String type, byte[] key) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(key)
            + "\n-----END " + type + "-----\n";
    }

    private WebTestClient as(String username) {
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth(username, username)).build();
    }

    private String newUser() {
        var name = "u" + UUID.randomUUID().toString().substring(0, 8);
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setPassword(name);
        user.getSpec().setEmail(name + "@example.com");
        userService.createUser(user, Set.of()).block();
        return name;
    }

    private JsonNode json(WebTestClient.RequestHeadersSpec<?> request, HttpStatus status) {
        var body = request.exchange().expectStatus().isEqualTo(status)
            .expectBody(String.class).returnResult().getResponseBody();
        return JsonUtils.jsonToObject(body, JsonNode.class);
    }

    /**
     * A product of the type with one tracked variant per price, 5 in stock each.
     */
    private List<Long> variants(String type, String... prices) {
        var variants = String.join(",", Arrays.stream(prices).map(price ->
            "{\"price\":" + price + ",\"status\":\"PUBLISHED\",\"trackInventory\":true,"
                + "\"stock\":5}").toList());
        var product = json(as("admin").post().uri(CONSOLE + "/products")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"title\":\"Item\",\"productType\":\"" + type + "\",\"status\":"
                + "\"PUBLISHED\",\"productVariants\":[" + variants + "]}"), HttpStatus.CREATED);
        return product.get("productVariants").findValues("id").stream()
            .map(JsonNode::asLong).toList();
    }

    private static String items(List<Long> variants, int... quantities) {
        var form = new StringBuilder();
        for (int i = 0; i < quantities.length; i++) {
            form.append("&items[").append(i).append("].productVariantId=").append(variants.get(i))
                .append("&items[").append(i).append("].quantity=").append(quantities[i]);
        }
        return form.substring(1);
    }

    private <T> T handle(String handler, String username, WebSession session, String path,
        String form) {
        var exchange = MockServerWebExchange.builder(MockServerHttpRequest.post(path)
            .contentType(MediaType.APPLICATION_FORM_URLENCODED).body(form)).session(session)
            .build();
        exchange.getAttributes().put(RouterFunctions.URI_TEMPLATE_VARIABLES_ATTRIBUTE,
            Map.of("contextId", path.split("/")[3]));
        var request = ServerRequest.create(exchange,
            HandlerStrategies.withDefaults().messageReaders());
        Mono<T> result = ReflectionTestUtils.invokeMethod(context.getBean("checkoutThemeRouter"),
            handler, request);
        return result.contextWrite(ReactiveSecurityContextHolder.withAuthentication(
            UsernamePasswordAuthenticationToken.authenticated(username, null, List.of()))).block();
    }

    /**
     * Prepares a checkout with the checkout route's own handler; the session holds it.
     */
    private MockWebSession prepare(String username, String form) {
        var session = new MockWebSession();
        ServerResponse response = handle("prepareCheckout", username, session,
            "/shop/checkout/prepare", form);
        assertThat(response.statusCode()).isEqualTo(HttpStatus.FOUND);
        return session;
    }

    /**
     * Submits the checkout with the handler behind the submit route's licence check.
     *
     * @return the code of the order made
     */
    private String submit(String username, WebSession session, String form) {
        var contextId = CheckoutService.getCheckoutContextFromSession(session).getId();
        ServerResponse response = handle("submitCheckout", username, session,
            "/shop/checkout/" + contextId + "/submit", form);
        var location = response.headers().getLocation().toString();
        assertThat(location).matches("/shop/order/.+/payments");
        return location.split("/")[3];
    }

    private int stock(long variantId) {
        return db.sql("SELECT stock FROM product_variants WHERE id = :id").bind("id", variantId)
            .map(row -> row.get("stock", Integer.class)).one().block();
    }

    private Order order(String code) {
        return orderRepository.findByOrderCode(code).block();
    }

    private String sessionCookie(WebTestClient.ResponseSpec response) {
        return response.returnResult(String.class).getResponseCookies().getFirst("SESSION")
            .getValue();
    }

    private long paymentMethod() {
        var merchantKey = rsaKeyPair();
        var settings = Map.of("appId", "wx0000000000000001",
            "merchantId", String.valueOf(System.nanoTime()),
            "merchantPrivateKey", pem("PRIVATE KEY", merchantKey.getPrivate().getEncoded()),
            "merchantSerialNumber", "5157F09EFDC096DE15EBE81A47057A7232F1B8E1",
            "apiV3Key", API_V3_KEY,
            "platformPublicKey", pem("PUBLIC KEY", PLATFORM_KEY.getPublic().getEncoded()),
            "platformPublicKeyId", "PUB_KEY_ID_TEST");
        return db.sql("INSERT INTO payment_methods (provider, config) VALUES ('WECHAT_PAY', "
                + "CAST(:config AS JSONB)) RETURNING id")
            .bind("config", JsonUtils.objectToJson(Map.of("settings", settings)))
            .map(row -> row.get("id", Long.class)).one().block();
    }

    @Test
    void checkoutIsPreparedEditedAndThenRefusedWithoutLicence() {
        var user = newUser();
        var other = newUser();
        var variants = variants("PHYSICAL", "39.90", "42");
        var code = "C" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        as("admin").post().uri(CONSOLE + "/discounts").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"code\":\"" + code + "\",\"name\":\"Ten\",\"application\":\"CODE\","
                + "\"calculationType\":\"PERCENTAGE\",\"discountValue\":10,\"scope\":\"SUBTOTAL\","
                + "\"isEnabled\":true}").exchange().expectStatus().isCreated();
        var coupon = json(as("admin").post().uri(CONSOLE + "/coupons")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"name\":\"Five\",\"calculationType\":\"AMOUNT\",\"discountValue\":5,"
                + "\"scope\":\"SUBTOTAL\",\"validDays\":7,\"isEnabled\":true,"
                + "\"combineWithOrderDiscount\":true}"), HttpStatus.CREATED).get("id").asLong();
        var mine = json(as(user).post().uri(UC + "/coupons/" + coupon + "/claim"), HttpStatus.OK)
            .asLong();
        var theirs = json(as(other).post().uri(UC + "/coupons/" + coupon + "/claim"),
            HttpStatus.OK).asLong();

        var prepared = as(user).post().uri("/shop/checkout/prepare")
            .contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .bodyValue(items(variants, 2, 1)).exchange().expectStatus().isFound();
        var cookie = sessionCookie(prepared);
        var id = prepared.returnResult(String.class).getResponseHeaders().getLocation().getPath()
            .substring("/shop/checkout/".length());
        var checkout = as(user).mutate().defaultCookie("SESSION", cookie).build();

        var context = json(checkout.get().uri(UC + "/checkout/" + id), HttpStatus.OK);
        assertThat(context.get("items")).hasSize(2);
        assertThat(context.at("/calculateResult/payableAmount").decimalValue())
            .isEqualByComparingTo("121.80");
        checkout.put().uri(UC + "/checkout/" + id).contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"customerNotes\":\"At the door\",\"userAddress\":{\"city\":\"Hangzhou\"}}")
            .exchange().expectStatus().isNoContent();
        checkout.put().uri(UC + "/checkout/" + id + "/discount")
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"code\":\"" + code + "\"}")
            .exchange().expectStatus().isOk();
        var result = json(checkout.put().uri(UC + "/checkout/" + id + "/coupons")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"customerCouponIds\":[" + mine + "," + theirs + "]}"), HttpStatus.OK);
        assertThat(result.at("/userAddress/city").asText()).isEqualTo("Hangzhou");
        assertThat(result.at("/calculateResult/orderDiscountAmount").decimalValue())
            .isEqualByComparingTo("12.18");
        assertThat(result.at("/calculateResult/appliedCoupons/0/customerCouponId").asLong())
            .isEqualTo(mine);
        assertThat(result.at("/calculateResult/rejectedCoupons/0/customerCouponId").asLong())
            .isEqualTo(theirs);
        assertThat(result.at("/calculateResult/payableAmount").decimalValue())
            .isEqualByComparingTo("104.62");

        checkout.post().uri("/shop/checkout/" + id + "/submit")
            .contentType(MediaType.APPLICATION_FORM_URLENCODED).bodyValue("customerNotes=x")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(detail ->
                assertThat(detail.toString()).contains("licence is not activated"));
        checkout.get().uri(UC + "/checkout/" + id).exchange().expectStatus().isOk();
    }

    @Test
    void theCheckoutPageAsksForTheAddressWhichTheBuyerKeepsAndPicksByNumberLater() {
        var user = newUser();
        var variants = variants("PHYSICAL", "12.34");
        var prepared = as(user).post().uri("/shop/checkout/prepare")
            .contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .bodyValue(items(variants, 1)).exchange().expectStatus().isFound();
        var cookie = sessionCookie(prepared);
        var path = prepared.returnResult(String.class).getResponseHeaders().getLocation().getPath();
        var checkout = as(user).mutate().defaultCookie("SESSION", cookie).build();
        var page = checkout.get().uri(path).exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
        assertThat(page).contains("name=\"selectedAddressId\"", "name=\"userAddress.city\"");

        checkout.put().uri(UC + path.substring("/shop".length()))
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"saveAsNewAddress\":true}")
            .exchange().expectStatus().isNoContent();
        var session = ((DefaultWebSessionManager) context.getBean(WebSessionManager.class))
            .getSessionStore().retrieveSession(cookie).block();
        var typed = submit(user, session, "userAddress.city=Suzhou&customerNotes=");
        assertThat(order(typed).getShippingAddress().getCity()).isEqualTo("Suzhou");
        var address = db.sql("SELECT a.id FROM user_addresses a JOIN customers c"
                + " ON c.id = a.customer_id WHERE c.user_id = :user").bind("user", user)
            .map(row -> row.get("id", Long.class)).one().block();

        var orderCode = submit(user, prepare(user, items(variants, 1)),
            "selectedAddressId=" + address + "&customerNotes=");
        assertThat(order(orderCode).getShippingAddress().getCity()).isEqualTo("Suzhou");
    }

    @Test
    void orderIsPlacedListedNotPaidThroughTheGatewayAndCancelled() throws Exception {
        var user = newUser();
        var variants = variants("PHYSICAL", "39.90", "42");
        var greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        var secret = new Secret();
        secret.setMetadata(new Metadata());
        secret.getMetadata().setName("notifier-setting-secret");
        secret.setStringData(Map.of("default-email-notifier.json", "{\"enable\":true,"
            + "\"host\":\"localhost\",\"port\":" + greenMail.getSmtp().getPort()
            + ",\"sender\":\"shop@example.com\",\"encryption\":\"NONE\"}"));
        client.create(secret).block();
        String orderCode;
        try {
            orderCode = submit(user, prepare(user, items(variants, 2, 1)),
                "customerNotes=Ring+twice&userAddress.city=Hangzhou");
            var subject = "订单 #" + orderCode + " 已确认";
            await().atMost(Duration.ofSeconds(10)).until(() -> {
                for (var mail : greenMail.getReceivedMessages()) {
                    if (subject.equals(mail.getSubject()) && mail.getAllRecipients()[0]
                        .toString().equals(user + "@example.com")) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            client.delete(client.fetch(Secret.class, "notifier-setting-secret").block()).block();
            greenMail.stop();
        }
        assertThat(stock(variants.get(0))).isEqualTo(3);
        var placed = order(orderCode);
        assertThat(placed.getPayableAmount()).isEqualByComparingTo("121.80");
        assertThat(placed.getShippingAddress().getCity()).isEqualTo("Hangzhou");

        var list = json(as(user).get().uri(UC + "/orders?keyword=" + orderCode), HttpStatus.OK);
        assertThat(list.at("/content/0/customerNotes").asText()).isEqualTo("Ring twice");
        assertThat(json(as("admin").get().uri(CONSOLE + "/orders?keyword="
            + orderCode.substring(1, orderCode.length() - 1)), HttpStatus.OK)
            .findValuesAsText("orderCode")).contains(orderCode);
        as(user).get().uri(UC + "/orders/" + orderCode).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.items.length()").isEqualTo(2);
        as(newUser()).get().uri(UC + "/orders/" + orderCode).exchange()
            .expectStatus().isNotFound();

        var method = paymentMethod();
        assertThat(json(as(user).get().uri(UC + "/orders/" + orderCode + "/payment-methods"),
            HttpStatus.OK).findValues("id")).extracting(JsonNode::asLong).contains(method);
        as(user).post().uri(UC + "/orders/" + orderCode + "/initiate-payment")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"paymentMethodId\":" + method + "}")
            .exchange().expectStatus().isEqualTo(HttpStatus.BAD_GATEWAY);
        assertThat(wechatPayCalls).anyMatch(call -> call.startsWith(
            "CONNECT api.mch.weixin.qq.com:443"));
        assertThat(paymentSessionService.listByOrderId(placed.getId()).collectList().block())
            .extracting("status").containsExactly(
                PaymentSession.PaymentSessionStatus.FAILED);
        assertThat(order(orderCode).getPaymentStatus()).isEqualTo(Order.OrderPaymentStatus.PENDING);

        as(user).post().uri(UC + "/orders/" + orderCode + "/cancel").exchange()
            .expectStatus().isAccepted();
        assertThat(order(orderCode).getStatus()).isEqualTo(Order.OrderStatus.CANCELLED);
        assertThat(stock(variants.get(0))).isEqualTo(5);
        as(user).post().uri(UC + "/orders/" + orderCode + "/cancel").exchange()
            .expectStatus().isBadRequest();
        as("admin").post().uri(CONSOLE + "/orders/" + placed.getId() + "/timeline/notes")
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"content\":\"Called\"}")
            .exchange().expectStatus().isOk();
        assertThat(json(as("admin").get().uri(CONSOLE + "/orders/" + placed.getId()
            + "/timeline"), HttpStatus.OK).findValuesAsText("action")).containsExactly(
            "ORDER_CREATED", "PAYMENT_FAILED", "ORDER_CANCELLED", "ADMIN_NOTE_ADDED");
    }

    @Test
    void submitRechecksPricesAndStockAndRecordsDiscountAndCoupon() {
        var user = newUser();
        var variants = variants("PHYSICAL", "10");
        var session = prepare(user, items(variants, 2));
        db.sql("UPDATE product_variants SET price = 11 WHERE id = :id")
            .bind("id", variants.get(0)).then().block();
        assertThatThrownBy(() -> submit(user, session, "customerNotes="))
            .isInstanceOf(BadRequestException.class)
            .hasFieldOrPropertyWithValue("detailMessageCode",
                "problemDetail.ecommerce.checkout.priceChanged");

        var again = prepare(user, items(variants, 2));
        db.sql("UPDATE product_variants SET stock = 1 WHERE id = :id")
            .bind("id", variants.get(0)).then().block();
        assertThatThrownBy(() -> submit(user, again, "customerNotes="))
            .hasFieldOrPropertyWithValue("detailMessageCode",
                "problemDetail.ecommerce.order.insufficientStock");
        assertThat(stock(variants.get(0))).isEqualTo(1);

        var code = "C" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        var discount = json(as("admin").post().uri(CONSOLE + "/discounts")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"code\":\"" + code + "\",\"name\":\"One\",\"application\":\"CODE\","
                + "\"calculationType\":\"AMOUNT\",\"discountValue\":1,\"scope\":\"SUBTOTAL\","
                + "\"isEnabled\":true}"), HttpStatus.CREATED).get("id").asLong();
        var coupon = json(as("admin").post().uri(CONSOLE + "/coupons")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"name\":\"Two\",\"calculationType\":\"AMOUNT\",\"discountValue\":2,"
                + "\"scope\":\"SUBTOTAL\",\"validDays\":7,\"isEnabled\":true,"
                + "\"combineWithOrderDiscount\":true}"), HttpStatus.CREATED).get("id").asLong();
        var customerCoupon = json(as(user).post().uri(UC + "/coupons/" + coupon + "/claim"),
            HttpStatus.OK).asLong();
        var withDiscount = prepare(user, items(variants, 1));
        var checkout = CheckoutService.getCheckoutContextFromSession(withDiscount);
        checkout.setDiscountCode(code);
        checkout.setCustomerCouponIds(List.of(customerCoupon));
        checkout.setCalculateResult(context.getBean(CheckoutService.class).calculate(checkout)
            .contextWrite(ReactiveSecurityContextHolder.withAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(user, null, List.of())))
            .block());
        CheckoutService.saveCheckoutContextToSession(withDiscount, checkout);
        var orderCode = submit(user, withDiscount, "customerNotes=");
        assertThat(order(orderCode).getPayableAmount()).isEqualByComparingTo("8");
        assertThat(usage(discount, customerCoupon)).isEqualTo("1 USED");
        as(user).post().uri(UC + "/orders/" + orderCode + "/cancel").exchange()
            .expectStatus().isAccepted();
        assertThat(usage(discount, customerCoupon)).isEqualTo("0 AVAILABLE");
    }

    private String usage(long discount, long customerCoupon) {
        return db.sql("SELECT usage_count || ' ' || (SELECT status FROM customer_coupons "
                + "WHERE id = :coupon) AS usage FROM discounts WHERE id = :discount")
            .bind("coupon", customerCoupon).bind("discount", discount)
            .map(row -> row.get("usage", String.class)).one().block();
    }

    @Test
    void unpaidOrdersAndPaymentSessionsExpire() {
        var user = newUser();
        var variants = variants("PHYSICAL", "10");
        var orderCode = submit(user, prepare(user, items(variants, 3)), "customerNotes=");
        var placed = order(orderCode);
        db.sql("INSERT INTO payment_sessions (session_code, order_id, amount, status, expire_at)"
                + " VALUES (:code, :order, 30, 'PENDING', :at)")
            .bind("code", UUID.randomUUID().toString()).bind("order", placed.getId())
            .bind("at", Instant.now().minusSeconds(1)).then().block();
        assertThat(paymentSessionService.cleanExpiredSessions().block()).isPositive();
        assertThat(db.sql("SELECT status FROM payment_sessions WHERE order_id = :order")
            .bind("order", placed.getId()).map(row -> row.get("status", String.class)).one()
            .block()).isEqualTo("EXPIRED");

        db.sql("UPDATE orders SET expire_at = :at WHERE id = :id")
            .bind("at", Instant.now().minusSeconds(1)).bind("id", placed.getId()).then().block();
        assertThat(orderService.cancelExpiredOrders().block()).isPositive();
        assertThat(order(orderCode).getStatus()).isEqualTo(Order.OrderStatus.CANCELLED);
        assertThat(stock(variants.get(0))).isEqualTo(5);
        assertThat(orderService.cancelExpiredOrders().block()).isZero();
    }

    private String notification(String orderCode, int fen) throws Exception {
        var transaction = JsonUtils.objectToJson(Map.of("transaction_id", "4200" + System.nanoTime(),
            "out_trade_no", orderCode, "trade_state", "SUCCESS",
            "amount", Map.of("total", fen, "payer_total", fen, "currency", "CNY")));
        var nonce = UUID.randomUUID().toString().substring(0, 12);
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(API_V3_KEY.getBytes(), "AES"),
            new GCMParameterSpec(128, nonce.getBytes()));
        cipher.updateAAD("transaction".getBytes());
        return JsonUtils.objectToJson(Map.of("id", "EV-" + fen, "event_type",
            "TRANSACTION.SUCCESS", "resource_type", "encrypt-resource", "resource", Map.of(
                "algorithm", "AEAD_AES_256_GCM", "original_type", "transaction",
                "associated_data", "transaction", "nonce", nonce, "ciphertext",
                Base64.getEncoder().encodeToString(cipher.doFinal(
                    transaction.getBytes(StandardCharsets.UTF_8))))));
    }

    private WebTestClient.ResponseSpec notify(String sessionCode, String body) throws Exception {
        var timestamp = String.valueOf(Instant.now().getEpochSecond());
        var nonce = UUID.randomUUID().toString();
        var signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(PLATFORM_KEY.getPrivate());
        signer.update((timestamp + "\n" + nonce + "\n" + body + "\n").getBytes());
        return webClient.post()
            .uri("/apis/api.ecommerce.halo.run/v1alpha1/payments/" + sessionCode + "/notify")
            .header("Wechatpay-Timestamp", timestamp).header("Wechatpay-Nonce", nonce)
            .header("Wechatpay-Serial", "PUB_KEY_ID_TEST")
            .header("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048")
            .header("Wechatpay-Signature",
                Base64.getEncoder().encodeToString(signer.sign()))
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
    }

    @Test
    void theGatewaysPaidNotificationPaysTheOrderWhichIsThenShipped() throws Exception {
        var user = newUser();
        var orderCode = submit(user, prepare(user, items(variants("PHYSICAL", "12.34"), 1)),
            "customerNotes=");
        var placed = order(orderCode);
        var sessionCode = UUID.randomUUID().toString();
        db.sql("INSERT INTO payment_sessions (session_code, order_id, payment_method_id, amount,"
                + " status, expire_at) VALUES (:code, :order, :method, 12.34, 'PENDING', :at)")
            .bind("code", sessionCode).bind("order", placed.getId())
            .bind("method", paymentMethod()).bind("at", Instant.now().plusSeconds(600))
            .then().block();

        notify(sessionCode, notification(orderCode, 999)).expectStatus().isBadRequest();
        assertThat(order(orderCode).getPaymentStatus()).isEqualTo(Order.OrderPaymentStatus.PENDING);
        notify(sessionCode, notification(orderCode, 1234)).expectStatus().isOk();

        var paid = order(orderCode);
        assertThat(paid.getPaymentStatus()).isEqualTo(Order.OrderPaymentStatus.PAID);
        assertThat(paid.getPaidAt()).isNotNull();
        as(user).get().uri(UC + "/orders/" + orderCode + "/payment-sessions").exchange()
            .expectBody().jsonPath("$[0].status").isEqualTo("SUCCESS");
        assertThat(json(as("admin").get().uri(CONSOLE + "/orders/" + placed.getId()
            + "/timeline"), HttpStatus.OK).findValuesAsText("action")).contains("PAYMENT_PAID");
        as("admin").post().uri(CONSOLE + "/orders/" + placed.getId() + "/request-fulfillment")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"method\":\"SHIPPING\",\"carrier\":\"SF\",\"trackingNumber\":\"SF1\"}")
            .exchange().expectStatus().isOk();
        as(user).get().uri(UC + "/orders/" + orderCode + "/fulfillments").exchange()
            .expectBody().jsonPath("$[0].labels[0].trackingNumber").isEqualTo("SF1");
        assertThat(order(orderCode).getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.FULFILLED);
        var today = LocalDate.now(ZoneOffset.UTC);
        assertThat(context.getBean(OrderStatisticsService.class)
            .getDailyStatistics(today, today).blockLast().sales())
            .isGreaterThanOrEqualTo(new BigDecimal("12.34"));
    }

    private Fulfillment fulfil(Long orderId) {
        var created = json(as("admin").post().uri(CONSOLE + "/orders/" + orderId
                + "/request-fulfillment").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"method\":\"VIRTUAL\"}"), HttpStatus.OK);
        var id = created.get("id").asLong();
        await().atMost(Duration.ofSeconds(10)).until(() -> !Fulfillment.FulfillmentStatus.PENDING
            .equals(fulfillmentRepository.findById(id).block().getStatus())
            && !Fulfillment.FulfillmentStatus.PROCESSING
            .equals(fulfillmentRepository.findById(id).block().getStatus()));
        return fulfillmentRepository.findById(id).block();
    }

    private Long paidOrder(String user, long variant, int quantity, String deliveryConfig) {
        db.sql("INSERT INTO virtual_delivery_configs (product_variant_id, is_enabled, "
                + "delivery_type, config) VALUES (:variant, TRUE, 'CDK', CAST(:config AS JSONB))")
            .bind("variant", variant).bind("config", deliveryConfig).then().block();
        var orderCode = submit(user, prepare(user, items(List.of(variant), quantity)),
            "customerNotes=");
        var id = order(orderCode).getId();
        as("admin").post().uri(CONSOLE + "/orders/" + id + "/request-fulfillment")
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"method\":\"VIRTUAL\"}")
            .exchange().expectStatus().isBadRequest();
        as("admin").post().uri(CONSOLE + "/orders/" + id + "/mark-as-paid").exchange()
            .expectStatus().isAccepted();
        return id;
    }

    private void pool(long variant, String... codes) {
        for (var code : codes) {
            db.sql("INSERT INTO cdks (product_variant_id, code, secret, capacity, status) "
                    + "VALUES (:variant, :code, 'secret', 1, 'AVAILABLE')")
                .bind("variant", variant).bind("code", code).then().block();
        }
    }

    @Test
    void virtualItemsAreDeliveredFromTheCdkPoolAndShownToTheirCustomer() {
        var user = newUser();
        var variant = variants("VIRTUAL", "9").getFirst();
        pool(variant, "KEY-1", "KEY-2", "KEY-3");
        var orderId = paidOrder(user, variant, 2, "{\"type\":\"CDK\",\"isEnabled\":false}");
        assertThat(orderRepository.findById(orderId).block().getPaidAt()).isNotNull();
        var hook = webhookService.create(new WebhookRequest("fulfilled", "http://localhost:9/",
            "s", true, List.of("FULFILLMENT_COMPLETED"))).block().id();

        assertThat(fulfil(orderId).getStatus()).isEqualTo(Fulfillment.FulfillmentStatus.COMPLETED);
        var orderCode = orderRepository.findById(orderId).block().getOrderCode();
        assertThat(order(orderCode).getFulfillmentStatus())
            .isEqualTo(Order.OrderFulfillmentStatus.FULFILLED);
        // the completed fulfillment's webhook carries the order as the fulfillment left it
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> assertThat(db.sql(
                "SELECT request_body FROM webhook_delivery_logs WHERE webhook_id = :hook")
            .bind("hook", hook).map(row -> row.get("request_body", String.class)).first()
            .block()).contains(orderCode, "\"fulfillmentStatus\":\"FULFILLED\""));
        webhookService.delete(hook).block();
        var itemId = json(as(user).get().uri(UC + "/orders/" + orderCode + "/fulfillments"),
            HttpStatus.OK).at("/0/items/0/orderItemId").asLong();
        assertThat(json(as(user).get().uri(UC + "/order-items/" + itemId + "/cdks"),
            HttpStatus.OK).findValuesAsText("code")).containsExactly("KEY-1", "KEY-2");
        as(newUser()).get().uri(UC + "/order-items/" + itemId + "/cdks").exchange()
            .expectStatus().isForbidden();
        as(user).post().uri(UC + "/orders/" + orderCode + "/mark-as-received").exchange()
            .expectStatus().isNoContent();
        assertThat(order(orderCode).getStatus()).isEqualTo(Order.OrderStatus.ARCHIVED);
    }

    @Test
    void aShortPoolFailsAndIsRetriedUntilItGivesUp() {
        var user = newUser();
        var variant = variants("VIRTUAL", "9").getFirst();
        pool(variant, "ONE-1");
        var orderId = paidOrder(user, variant, 2, "{\"type\":\"CDK\",\"isEnabled\":false}");

        var failed = fulfil(orderId);
        assertThat(failed.getStatus()).isEqualTo(Fulfillment.FulfillmentStatus.FAILED);
        assertThat(failed.getRetryCount()).isEqualTo(1);
        assertThat(failed.getNextRetryAt()).isAfter(Instant.now());
        assertThat(fulfillmentService.findRetryableFulfillments(3).collectList().block())
            .doesNotContain(failed.getId());

        db.sql("UPDATE fulfillments SET next_retry_at = :at, retry_count = 2 WHERE id = :id")
            .bind("at", Instant.now().minusSeconds(1)).bind("id", failed.getId()).then().block();
        assertThat(fulfillmentService.findRetryableFulfillments(3).collectList().block())
            .contains(failed.getId());
        fulfillmentProcessor.processFulfillment(failed.getId()).block();
        var givenUp = fulfillmentRepository.findById(failed.getId()).block();
        assertThat(givenUp.getRetryCount()).isEqualTo(3);
        assertThat(fulfillmentService.findRetryableFulfillments(3).collectList().block())
            .doesNotContain(failed.getId());

        pool(variant, "ONE-2");
        db.sql("UPDATE fulfillments SET status = 'FAILED', retry_count = 1 WHERE id = :id")
            .bind("id", failed.getId()).then().block();
        fulfillmentProcessor.processFulfillment(failed.getId()).block();
        assertThat(fulfillmentRepository.findById(failed.getId()).block().getStatus())
            .isEqualTo(Fulfillment.FulfillmentStatus.COMPLETED);
        assertThat(db.sql("SELECT COUNT(*) AS n FROM cdks WHERE order_id = :id")
            .bind("id", orderId).map(row -> row.get("n", Long.class)).one().block())
            .isEqualTo(2);
    }

    @Test
    void codesComeFromTheRemoteServerOrReplenishThePool() throws Exception {
        var requests = new CopyOnWriteArrayList<String>();
        var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("Authorization") + " "
                + new String(exchange.getRequestBody().readAllBytes()));
            var n = requests.size();
            var body = ("[{\"code\":\"R" + n + "-A\",\"secret\":\"s\",\"capacity\":1},"
                + "{\"code\":\"R" + n + "-B\",\"capacity\":1}]").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        var url = "http://localhost:" + server.getAddress().getPort();
        try {
            var user = newUser();
            var remote = variants("VIRTUAL", "9").getFirst();
            var remoteOrder = paidOrder(user, remote, 2, "{\"type\":\"CDK\",\"isEnabled\":true,"
                + "\"generator\":\"REMOTE\",\"remoteServerConfig\":{\"url\":\"" + url
                + "/remote\",\"token\":\"t0k\"}}");
            assertThat(fulfil(remoteOrder).getStatus())
                .isEqualTo(Fulfillment.FulfillmentStatus.COMPLETED);
            assertThat(requests.getFirst()).startsWith("/remote Bearer t0k {")
                .contains("\"orderItem\"", "\"dryRun\":false");

            var replenished = variants("VIRTUAL", "9").getFirst();
            var replenishedOrder = paidOrder(user, replenished, 2, "{\"type\":\"CDK\","
                + "\"isEnabled\":true,\"generator\":\"POOL\",\"replenishmentConfig\":{\"url\":\""
                + url + "/pool\"}}");
            assertThat(fulfil(replenishedOrder).getStatus())
                .isEqualTo(Fulfillment.FulfillmentStatus.COMPLETED);
            assertThat(requests.get(1)).startsWith("/pool null {")
                .contains("\"quantity\":2");
            assertThat(db.sql("SELECT code FROM cdks WHERE order_id IN (:ids) ORDER BY code")
                .bind("ids", List.of(remoteOrder, replenishedOrder))
                .map(row -> row.get("code", String.class)).all().collectList().block())
                .containsExactly("R1-A", "R1-B", "R2-A", "R2-B");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void orderCodesFollowTheConfiguredStrategy() {
        var configService = context.getBean(OrderCodeConfigService.class);
        var generator = context.getBean(OrderCodeGenerator.class);
        assertThat(generator.generateCode().block()).matches("[0-9a-f]{32}");
        configService.updateConfig(new OrderCodeConfig("snowflake", "SO{yyyy}-")).block();
        try {
            assertThat(generator.generateCode().block())
                .matches("SO" + LocalDate.now(ZoneOffset.UTC).getYear() + "-\\d+");
        } finally {
            client.fetch(ConfigMap.class, "ecommerce-config").flatMap(client::delete).block();
        }
    }
}
