package run.halo.post.resrict.read.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.EntityExchangeResult;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.content.Comment;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.Ref;
import run.halo.app.test.TestServer;
import run.halo.post.resrict.read.starter.aes.SHA1;
import run.halo.post.resrict.read.starter.aes.WXBizMsgCrypt;
import run.halo.post.resrict.read.starter.extension.CommentRecord;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;

/**
 * The plugin as the server starts it: posts rendered by the theme with each restriction, and
 * the routes that unlock them. Alipay is reached, as the SDK allows, through an HTTP proxy: a
 * gateway in this test that signs with its own key and answers paid only for the trades the
 * test marks paid.
 */
@SpringBootTest(classes = TestServer.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class RestrictedReadingTest {

    static final String ANON = "/apis/anonymous.post.restrict.halo.run/v1alpha1";
    static final String UC = "/apis/uc.post.restrict.halo.run/v1alpha1";
    static final String CONSOLE = "/apis/console.post.restrict.halo.run/v1alpha1";
    static final String AES_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";
    static final KeyPair GATEWAY_KEY = rsaKey();
    static final Set<String> PAID_TRADES = ConcurrentHashMap.newKeySet();
    static final Set<String> QUERIED_TRADES = ConcurrentHashMap.newKeySet();

    static {
        try {
            HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            gateway.createContext("/gateway.do", exchange -> {
                String params = URLDecoder.decode(exchange.getRequestURI().getRawQuery() + "&"
                    + new String(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8);
                String trade = params.replaceAll("(?s).*\"out_trade_no\":\"([^\"]*)\".*", "$1");
                QUERIED_TRADES.add(trade);
                String content = "{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\""
                    + trade + "\",\"trade_no\":\"T-" + trade + "\",\"total_amount\":\"9.90\","
                    + "\"send_pay_date\":\"2026-01-01 10:00:00\",\"trade_status\":\""
                    + (PAID_TRADES.contains(trade) ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY") + "\"}";
                byte[] body = ("{\"alipay_trade_query_response\":" + content + ",\"sign\":\""
                    + sign(content) + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            gateway.start();
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(gateway.getAddress().getPort()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    WebTestClient web;

    @Autowired
    ExtensionClient client;

    WebTestClient admin() {
        // Orders of one reader are rate limited: a second one waits up to 5 s.
        return web.mutate().responseTimeout(Duration.ofSeconds(30))
            .defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    void settings(int payCancelMinutes) {
        String basic = "{\"allowLogin\":true,\"allowAnswer\":true,\"allowComment\":true,"
            + "\"allowPay\":true,\"allowQR\":true,\"payReadSetting\":{\"payCancelDuration\":"
            + payCancelMinutes + ",\"subject\":\"Paid reading\"},\"qrGroup\":{\"token\":\"tok\","
            + "\"appId\":\"wxapp\",\"encodingAESKey\":\"" + AES_KEY + "\",\"qrImg\":\"/qr.png\","
            + "\"autoReply\":true,\"defaultReply\":\"hello\"}}";
        var configMap = client.fetch(ConfigMap.class, "restricted-reading-configmap")
            .orElseGet(ConfigMap::new);
        configMap.setData(Map.of("basic", basic));
        if (configMap.getMetadata() == null) {
            configMap.setMetadata(new Metadata());
            configMap.getMetadata().setName("restricted-reading-configmap");
            client.create(configMap);
        } else {
            client.update(configMap);
        }
    }

    void post(String name, String restrictType) {
        settings(30);
        if (client.fetch(Snapshot.class, "snap").isEmpty()) {
            var snapshot = new Snapshot();
            snapshot.setMetadata(new Metadata());
            snapshot.getMetadata().setName("snap");
            snapshot.setSpec(new Snapshot.SnapShotSpec());
            snapshot.getSpec().setContentPatch("<p>Intro</p><separator></separator><p>SECRET</p>");
            client.create(snapshot);
        }
        var post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setName(name);
        if (restrictType != null) {
            post.getMetadata().setAnnotations(Map.of("restrict_type", restrictType,
                "answerVal", "42", "amount", "990"));
        }
        post.setSpec(new Post.PostSpec());
        post.getSpec().setSlug(name);
        post.getSpec().setPublish(true);
        post.getSpec().setReleaseSnapshot("snap");
        post.getStatusOrDefault().setPermalink("/archives/" + name);
        client.create(post);
    }

    static EntityExchangeResult<String> get(WebTestClient web, String uri, String cookie,
        String value) {
        var spec = web.get().uri(uri);
        if (cookie != null) {
            spec = spec.cookie(cookie, value);
        }
        return spec.exchange().expectStatus().isOk().expectBody(String.class).returnResult();
    }

    static String json(WebTestClient web, String uri, String body, int status) {
        return web.post().uri(uri).contentType(MediaType.APPLICATION_JSON).bodyValue(body)
            .exchange().expectStatus().isEqualTo(status).expectBody(String.class).returnResult()
            .getResponseBody();
    }

    @Test
    void answerUnlocksOnlyTheBrowserThatAnsweredRight() {
        post("p-answer", "answer");
        var first = get(web, "/archives/p-answer", null, null);
        assertThat(first.getResponseBody()).doesNotContain("SECRET")
            .contains("<content-restrict-widget", "type=\"answer\"", "content-restrict-widget.iife.js");
        String key = first.getResponseCookies().getFirst("ANSWER_SESSION_KEY").getValue();

        String check = "{\"objMetadataName\":\"p-answer\",\"kind\":\"Post\",\"answerVal\":\"%s\"}";
        web.post().uri(ANON + "/answer/-/verify").cookie("ANSWER_SESSION_KEY", key)
            .contentType(MediaType.APPLICATION_JSON).bodyValue(check.formatted("41"))
            .exchange().expectStatus().isBadRequest();
        assertThat(get(web, "/archives/p-answer", "ANSWER_SESSION_KEY", key).getResponseBody())
            .doesNotContain("SECRET");
        web.post().uri(ANON + "/answer/-/verify").cookie("ANSWER_SESSION_KEY", key)
            .contentType(MediaType.APPLICATION_JSON).bodyValue(check.formatted("42"))
            .exchange().expectStatus().isOk();

        assertThat(get(web, "/archives/p-answer", "ANSWER_SESSION_KEY", key).getResponseBody())
            .contains("SECRET");
        assertThat(get(web, "/archives/p-answer", "ANSWER_SESSION_KEY", "other")
            .getResponseBody()).doesNotContain("SECRET");
        web.get().uri("/plugins/restricted-reading/assets/static/content-restrict-widget.iife.js")
            .exchange().expectStatus().isOk();
    }

    @Test
    void singlePagesAreRestrictedToo() {
        post("p-page", "answer");
        var page = new SinglePage();
        page.setMetadata(new Metadata());
        page.getMetadata().setName("page-answer");
        page.getMetadata().setAnnotations(Map.of("restrict_type", "answer", "answerVal", "7"));
        page.setSpec(new SinglePage.SinglePageSpec());
        page.getSpec().setPublish(true);
        page.getSpec().setReleaseSnapshot("snap");
        client.create(page);
        var first = get(web, "/pages/page-answer", null, null);
        assertThat(first.getResponseBody()).doesNotContain("SECRET").contains("kind=\"SinglePage\"");
        String key = first.getResponseCookies().getFirst("ANSWER_SESSION_KEY").getValue();
        web.post().uri(ANON + "/answer/-/verify").cookie("ANSWER_SESSION_KEY", key)
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"objMetadataName\":\"page-answer\",\"kind\":\"SinglePage\",\"answerVal\":\"7\"}")
            .exchange().expectStatus().isOk();
        assertThat(get(web, "/pages/page-answer", "ANSWER_SESSION_KEY", key).getResponseBody())
            .contains("SECRET");
    }

    @Test
    void loginShowsTheContentAndRecordsTheReader() {
        post("p-open", null);
        assertThat(get(web, "/archives/p-open", null, null).getResponseBody()).contains("SECRET");
        post("p-login", "login");
        assertThat(get(web, "/archives/p-login", null, null).getResponseBody())
            .doesNotContain("SECRET");
        assertThat(get(admin(), "/archives/p-login", null, null).getResponseBody())
            .contains("SECRET");
        admin().get().uri(CONSOLE + "/loginrecords").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.items[?(@.record.spec.objId == 'p-login')].record.spec"
                + ".userId").isEqualTo("admin");
    }

    @Test
    void commentUnlocksForItsAuthorUntilItIsDeleted() {
        post("p-comment", "comment");
        assertThat(get(admin(), "/archives/p-comment", null, null).getResponseBody())
            .doesNotContain("SECRET");
        var comment = new Comment();
        comment.setMetadata(new Metadata());
        comment.getMetadata().setName("c-1");
        comment.getMetadata().setFinalizers(Set.of("comment-protection"));
        comment.setSpec(new Comment.CommentSpec());
        var ref = new Ref();
        ref.setKind("Post");
        ref.setName("p-comment");
        comment.getSpec().setSubjectRef(ref);
        comment.getSpec().setOwner(new Comment.CommentOwner());
        comment.getSpec().getOwner().setName("admin");
        comment.getSpec().setCreationTime(Instant.now());
        client.create(comment);
        await().until(() -> !commentRecords().isEmpty());
        assertThat(get(admin(), "/archives/p-comment", null, null).getResponseBody())
            .contains("SECRET");
        assertThat(get(web, "/archives/p-comment", null, null).getResponseBody())
            .doesNotContain("SECRET");

        client.delete(client.fetch(Comment.class, "c-1").orElseThrow());
        await().until(() -> commentRecords().isEmpty());
    }

    java.util.List<CommentRecord> commentRecords() {
        return client.list(CommentRecord.class,
            r -> "c-1".equals(r.getSpec().getCommentMetadata()), null);
    }

    @Test
    void officialAccountCodeUnlocksAfterTheRepliedCodeIsEntered() throws Exception {
        post("p-mp", "mp");
        var setting = web.get().uri(ANON + "/wechat/mp/setting?objMetadataName=p-mp&kind=Post")
            .exchange().expectStatus().isOk().expectBody(Map.class).returnResult();
        String session = setting.getResponseCookies().getFirst("SCANCODE_SESSION_KEY").getValue();
        String code = (String) setting.getResponseBody().get("code");

        var crypt = new WXBizMsgCrypt("tok", AES_KEY, "wxapp");
        String message = crypt.encryptMsg("<xml><ToUserName>gh</ToUserName><FromUserName>reader"
            + "</FromUserName><MsgType>text</MsgType><Content>" + code + "</Content></xml>",
            "1700000000", "n1");
        String signature = message.replaceAll("(?s).*<MsgSignature><!\\[CDATA\\[(.*?)]].*", "$1");
        String reply = web.post().uri(ANON + "/wechat/mp/connect?msg_signature=" + signature
                + "&timestamp=1700000000&nonce=n1").contentType(MediaType.TEXT_XML)
            .bodyValue(message).exchange().expectStatus().isOk().expectBody(String.class)
            .returnResult().getResponseBody();
        String replied = crypt.decryptMsg(field(reply, "MsgSignature"), field(reply, "TimeStamp"),
            field(reply, "Nonce"), reply);
        String respondCode = field(replied, "Content");

        web.post().uri(ANON + "/wechat/mp/verify").cookie("SCANCODE_SESSION_KEY", session)
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"code\":\"x\"}")
            .exchange().expectStatus().isBadRequest();
        assertThat(get(web, "/archives/p-mp", "SCANCODE_SESSION_KEY", session).getResponseBody())
            .doesNotContain("SECRET");
        web.post().uri(ANON + "/wechat/mp/verify").cookie("SCANCODE_SESSION_KEY", session)
            .contentType(MediaType.APPLICATION_JSON).bodyValue("{\"code\":\"" + respondCode + "\"}")
            .exchange().expectStatus().isOk();
        assertThat(get(web, "/archives/p-mp", "SCANCODE_SESSION_KEY", session).getResponseBody())
            .contains("SECRET");
        web.post().uri(ANON + "/wechat/mp/verify").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"code\":\"x\"}").exchange().expectStatus().isBadRequest();
    }

    static String field(String xml, String name) {
        return xml.replaceAll("(?s).*<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</" + name
            + ">.*", "$1");
    }

    @Test
    void officialAccountServerCheckNeedsTheTokenSignature() throws Exception {
        settings(30);
        // sha1("1700000000n1tok"), the three values sorted and joined
        assertThat(SHA1.sign("tok", "1700000000", "n1"))
            .isEqualTo("8633893fb43e07cf18bde4ef3cc3af60cad003d3");
        String uri = ANON + "/wechat/mp/connect?echostr=hi&timestamp=1700000000&nonce=n1"
            + "&signature=";
        web.get().uri(uri + SHA1.sign("tok", "1700000000", "n1")).exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo("hi");
        web.get().uri(uri + "bad").exchange().expectStatus().isBadRequest();
        web.get().uri(ANON + "/wechat/mp/connect").exchange().expectStatus().isBadRequest();
    }

    @Test
    void payOrderIsReusedForTheSameObjectAndCanceledByTheConsole() {
        post("p-pay-reuse", "pay");
        String order = json(admin(), UC + "/payorderrecords",
            "{\"kind\":\"Post\",\"oid\":\"p-pay-reuse\"}", 200);
        String again = json(admin(), UC + "/payorderrecords",
            "{\"kind\":\"Post\",\"oid\":\"p-pay-reuse\"}", 200);
        assertThat(name(order)).startsWith("pay-order-").isEqualTo(name(again));
        assertThat(order).contains("\"amount\":990", "\"status\":\"pending\"");

        // a raised price recreates the pending order with the new amount
        var post = client.fetch(Post.class, "p-pay-reuse").orElseThrow();
        post.getMetadata().getAnnotations().put("amount", "1990");
        client.update(post);
        order = json(admin(), UC + "/payorderrecords",
            "{\"kind\":\"Post\",\"oid\":\"p-pay-reuse\"}", 200);
        assertThat(name(order)).isNotEqualTo(name(again));
        assertThat(order).contains("\"amount\":1990", "\"status\":\"pending\"");

        admin().delete().uri(CONSOLE + "/payorderrecords/" + name(order)).exchange()
            .expectStatus().isBadRequest();
        admin().put().uri(CONSOLE + "/payorderrecords/" + name(order) + "/cancel").exchange()
            .expectStatus().isOk();
        assertThat(client.fetch(PayOrderRecord.class, name(order))).isEmpty();
    }

    static String name(String json) {
        return json.replaceAll("(?s).*\"name\":\"([^\"]*)\".*", "$1");
    }

    @Test
    void expiredOrderIsCanceledAndThenDeletable() {
        post("p-pay-expire", "pay");
        settings(0);
        String order = name(json(admin(), UC + "/payorderrecords",
            "{\"kind\":\"Post\",\"oid\":\"p-pay-expire\"}", 200));
        await().until(() -> client.fetch(PayOrderRecord.class, order).orElseThrow().getSpec()
            .getStatus() == PayOrderRecord.Status.canceled);
        admin().get().uri(CONSOLE + "/payorderrecords?status=canceled").exchange()
            .expectBody().jsonPath("$.items[?(@.record.metadata.name == '" + order
                + "')].post.metadata.name").isEqualTo("p-pay-expire");
        admin().delete().uri(CONSOLE + "/payorderrecords/" + order).exchange()
            .expectStatus().isOk();
        assertThat(client.fetch(PayOrderRecord.class, order)).isEmpty();
    }

    @Test
    void signedPaymentNoticeMarksTheOrderPaidAndUnlocks() throws Exception {
        post("p-pay", "pay");
        String provider = "{\"metadata\":{\"name\":\"alipay\"},\"spec\":{\"provider\":\"alipay\","
            + "\"enable\":true,\"setting\":{\"appId\":\"app\",\"protocol\":\"http\",\"privateKey\":\""
            + Base64.getEncoder().encodeToString(rsaKey().getPrivate().getEncoded())
            + "\",\"publicKey\":\""
            + Base64.getEncoder().encodeToString(GATEWAY_KEY.getPublic().getEncoded()) + "\"}}}";
        json(admin(), CONSOLE + "/payprovidersettings", provider, 200);
        json(admin(), CONSOLE + "/payprovidersettings", provider.replace("\"alipay\"}", "\"a2\"}"),
            400);
        String order = name(json(admin(), UC + "/payorderrecords",
            "{\"kind\":\"Post\",\"oid\":\"p-pay\"}", 200));
        assertThat(get(admin(), "/archives/p-pay", null, null).getResponseBody())
            .doesNotContain("SECRET");

        Map<String, String> notice = new TreeMap<>(Map.of("out_trade_no", order,
            "trade_status", "TRADE_SUCCESS", "app_id", "app"));
        String signed = sign(notice.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&")));
        String form = notice.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("&")) + "&sign_type=RSA2&sign="
            + URLEncoder.encode(signed, StandardCharsets.UTF_8);
        web.post().uri(ANON + "/payment/-/alipay").contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .bodyValue(form.replace(order, "unknown-order")).exchange()
            .expectBody(String.class).isEqualTo("fail");
        assertThat(client.fetch(PayOrderRecord.class, order).orElseThrow().getSpec().getStatus())
            .isEqualTo(PayOrderRecord.Status.pending);

        // The reconciler asks once when the order is made; after that only the notice does.
        await().until(() -> QUERIED_TRADES.contains(order));
        PAID_TRADES.add(order);
        web.post().uri(ANON + "/payment/-/alipay").contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .bodyValue(form).exchange().expectBody(String.class).isEqualTo("success");
        var paid = client.fetch(PayOrderRecord.class, order).orElseThrow();
        assertThat(paid.getSpec().getStatus()).isEqualTo(PayOrderRecord.Status.paid);
        assertThat(paid.getPaymentInfo().getOid()).isEqualTo("T-" + order);
        assertThat(get(admin(), "/archives/p-pay", null, null).getResponseBody())
            .contains("SECRET");
    }

    static KeyPair rsaKey() {
        try {
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sign(String content) {
        try {
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(GATEWAY_KEY.getPrivate());
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
