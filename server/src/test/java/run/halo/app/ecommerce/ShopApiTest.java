package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.HttpStatus;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.schedule.CouponDistributionScheduler;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * The shop's console, user-centre and storefront routes as the server serves them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class ShopApiTest {

    private static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    private static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    @Autowired
    DatabaseClient db;

    @Autowired
    UserService userService;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    CouponDistributionScheduler distributionScheduler;

    private WebTestClient as(String username) {
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth(username, username)).build();
    }

    private WebTestClient admin() {
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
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

    private long category(String name) {
        return db.sql("INSERT INTO product_categories (name, slug) VALUES (:name, :name) "
                + "RETURNING id")
            .bind("name", name + UUID.randomUUID())
            .map(row -> row.get("id", Long.class)).one().block();
    }

    private long createProduct(String handle, long categoryId) {
        var body = """
            {"title":"Linen %s","handle":"%s","productType":"PHYSICAL","status":"PUBLISHED",
             "categoryId":%d,"content":"<p>Soft linen</p>","images":["/a.png"],
             "specDefinition":[{"name":"Colour","values":["White","Blue"]}],
             "productVariants":[
              {"specValues":[{"name":"Colour","value":"White"}],"price":39.90,"status":"PUBLISHED"},
              {"specValues":[{"name":"Colour","value":"Blue"}],"price":42,"status":"PUBLISHED"}]}
            """.formatted(handle, handle, categoryId);
        var created = admin().post().uri(CONSOLE + "/products")
            .header("Content-Type", "application/json").bodyValue(body).exchange()
            .expectStatus().isCreated()
            .expectBody()
            .jsonPath("$.minPrice").isEqualTo(39.9)
            .jsonPath("$.maxPrice").isEqualTo(42)
            .jsonPath("$.productVariants.length()").isEqualTo(2)
            .jsonPath("$.content").isEqualTo("<p>Soft linen</p>")
            .returnResult().getResponseBody();
        return Long.parseLong(new String(created).replaceAll("^\\{\"id\":(\\d+),.*$", "$1")
            .trim());
    }

    private long createCoupon(String body) {
        var created = admin().post().uri(CONSOLE + "/coupons")
            .header("Content-Type", "application/json").bodyValue(body).exchange()
            .expectStatus().isCreated().expectBody(String.class).returnResult().getResponseBody();
        return Long.parseLong(created.replaceAll("^.*\"id\":(\\d+),.*$", "$1"));
    }

    @Test
    void productsAreCreatedUpdatedListedShownAndSearched() {
        var handle = "linen-" + UUID.randomUUID().toString().substring(0, 8);
        var id = createProduct(handle, category("Shirts"));

        var update = """
            {"title":"Linen %s II","productType":"PHYSICAL","status":"PUBLISHED",
             "specDefinition":[{"name":"Colour","values":["White","Green"]}],
             "productVariants":[{"price":30,"status":"PUBLISHED"}]}
            """.formatted(handle);
        admin().put().uri(CONSOLE + "/products/" + id).header("Content-Type", "application/json")
            .bodyValue(update).exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.minPrice").isEqualTo(30)
            .jsonPath("$.productVariants[?(@.status == 'ARCHIVED')]")
            .value(archived -> assertThat((List<?>) archived).hasSize(2));
        admin().get().uri(CONSOLE + "/products?keyword=" + handle).exchange()
            .expectBody().jsonPath("$.totalElements").isEqualTo(1);
        admin().get().uri(CONSOLE + "/product-spec-templates?keyword=Colour").exchange()
            .expectBody().jsonPath("$.content[0].values[*].value")
            .value(values -> assertThat(values.toString()).contains("Blue", "Green"));

        webClient.get().uri("/shop/products?keyword=" + handle).exchange()
            .expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains("Linen " + handle));
        webClient.get().uri("/shop/products/" + handle).exchange().expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains("30.00"));
        webClient.get().uri("/shop/products/no-" + handle).exchange().expectStatus().isNotFound();
        webClient.get().uri("/apis/api.halo.run/v1alpha1/indices/-/search?keyword=" + handle).exchange()
            .expectBody().jsonPath("$[0].permalink").isEqualTo("/shop/product/" + id);

        admin().delete().uri(CONSOLE + "/products/" + id).exchange().expectStatus().isNoContent();
        webClient.get().uri("/apis/api.halo.run/v1alpha1/indices/-/search?keyword=" + handle).exchange()
            .expectBody().jsonPath("$.length()").isEqualTo(0);
    }

    @Test
    void invalidProductsAreRefusedWithTheirMessage() {
        admin().post().uri(CONSOLE + "/products").header("Content-Type", "application/json")
            .bodyValue("{\"title\":\"Ext\",\"productType\":\"EXTERNAL\",\"status\":\"DRAFT\"}")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("An external product needs a link starting with http:// or https://.");
        admin().post().uri(CONSOLE + "/products").header("Content-Type", "application/json")
            .bodyValue("{\"title\":\"T\",\"productType\":\"PHYSICAL\",\"status\":\"DRAFT\","
                + "\"categoryId\":999999999}")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The category was not found.");
    }

    @Test
    void theStorefrontIsClosedWhileTheShopIsDisabled() {
        var configMap = new ConfigMap();
        configMap.setMetadata(new Metadata());
        configMap.getMetadata().setName("ecommerce-config");
        configMap.setData(Map.of("shop", "{\"enabled\":false}"));
        client.create(configMap).block();
        try {
            webClient.get().uri("/shop/products").exchange().expectStatus().isNotFound();
        } finally {
            client.delete(configMap).block();
        }
        webClient.get().uri("/shop/products").exchange().expectStatus().isOk();
    }

    @Test
    void discountsAreManagedAndInvalidOnesRefused() {
        var code = "D" + UUID.randomUUID().toString().substring(0, 8);
        var body = """
            {"code":"%s","name":"Summer","application":"CODE","calculationType":"PERCENTAGE",
             "discountValue":%s,"scope":"SUBTOTAL","productIds":[1,2]}""";
        var created = admin().post().uri(CONSOLE + "/discounts")
            .header("Content-Type", "application/json")
            .bodyValue(body.formatted(code.toLowerCase(), "10")).exchange()
            .expectStatus().isCreated()
            .expectBody(String.class).returnResult().getResponseBody();
        assertThat(created).contains("\"code\":\"" + code.toUpperCase() + "\"", "\"productIds\":[1,2]");
        var id = created.replaceAll("^.*\"id\":(\\d+),.*$", "$1");

        admin().post().uri(CONSOLE + "/discounts").header("Content-Type", "application/json")
            .bodyValue(body.formatted("X" + code, "150")).exchange()
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("A percentage discount must be between 0 and 100.");
        admin().post().uri(CONSOLE + "/discounts").header("Content-Type", "application/json")
            .bodyValue(body.formatted("Y" + code, "5").replace("Summer", "")).exchange()
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("The name of the discount is required.");
        admin().post().uri(CONSOLE + "/discounts").header("Content-Type", "application/json")
            .bodyValue(body.formatted("", "5")).exchange()
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("A code discount needs a code.");

        db.sql("INSERT INTO discount_usages (discount_id, customer_id, order_id) "
            + "VALUES (:id, 1, 1)").bind("id", Long.parseLong(id)).then().block();
        admin().delete().uri(CONSOLE + "/discounts/" + id).exchange()
            .expectStatus().isBadRequest();
        admin().get().uri(CONSOLE + "/discounts/" + id).exchange()
            .expectBody().jsonPath("$.name").isEqualTo("Summer");
    }

    @Test
    void anActiveAutomaticDiscountIsEditedWhileTheLimitIsReached() {
        var body = """
            {"name":"Auto","application":"AUTOMATIC","calculationType":"AMOUNT",
             "discountValue":1,"scope":"SUBTOTAL","isEnabled":true}""";
        var ids = new ArrayList<String>();
        try {
            while (true) {
                var created = admin().post().uri(CONSOLE + "/discounts")
                    .header("Content-Type", "application/json").bodyValue(body).exchange()
                    .expectBody(String.class).returnResult();
                if (!created.getStatus().equals(HttpStatus.CREATED)) {
                    break;
                }
                ids.add(created.getResponseBody().replaceAll("^.*\"id\":(\\d+),.*$", "$1"));
            }
            admin().put().uri(CONSOLE + "/discounts/" + ids.getFirst())
                .header("Content-Type", "application/json")
                .bodyValue(body.replace("Auto", "Auto II")).exchange().expectStatus().isOk();
        } finally {
            ids.forEach(id -> admin().delete().uri(CONSOLE + "/discounts/" + id).exchange());
        }
    }

    @Test
    void couponsAreDistributedClaimedAndListed() {
        var alice = newUser();
        var bob = newUser();
        var coupon = createCoupon("""
            {"name":"Five off","calculationType":"AMOUNT","discountValue":5,"scope":"SUBTOTAL",
             "totalCount":3,"perCustomerLimit":2,"validDays":7}""");

        admin().post().uri(CONSOLE + "/coupons/" + coupon + "/manual-distribute")
            .header("Content-Type", "application/json")
            .bodyValue("{\"username\":\"" + alice + "\"}").exchange().expectStatus().isCreated();
        as(alice).post().uri(UC + "/coupons/" + coupon + "/claim").exchange()
            .expectStatus().isOk();
        as(alice).post().uri(UC + "/coupons/" + coupon + "/claim").exchange()
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("You have reached the limit for this coupon.");
        as(alice).get().uri(UC + "/coupons/-/mine").exchange()
            .expectBody().jsonPath("$[?(@.couponId == " + coupon + ")]")
            .value(mine -> assertThat((List<?>) mine).hasSize(2));
        as(alice).get().uri(UC + "/coupons/-/claimable").exchange()
            .expectBody().jsonPath("$[?(@.id == " + coupon + ")]").isEmpty();

        as(bob).post().uri("/shop/coupons/" + coupon + "/claim").exchange().expectStatus().isOk();
        as(bob).get().uri("/shop/coupons/mine").exchange()
            .expectBody().jsonPath("$[0].couponName").isEqualTo("Five off");
        as(newUser()).post().uri(UC + "/coupons/" + coupon + "/claim").exchange()
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("All coupons have been issued.");
        webClient.post().uri("/shop/coupons/" + coupon + "/claim").exchange()
            .expectStatus().isBadRequest();

        admin().delete().uri(CONSOLE + "/coupons/" + coupon).exchange()
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("A coupon that has been issued cannot be deleted.");
        admin().get().uri(CONSOLE + "/customers?keyword=" + alice).exchange()
            .expectBody().jsonPath("$.content[0].userId").isEqualTo(alice);
    }

    @Test
    void autoDistributionIssuesWithinTheLimits() {
        var alice = newUser();
        var bob = newUser();
        var coupon = createCoupon("""
            {"name":"Welcome","calculationType":"PERCENTAGE","discountValue":10,
             "scope":"SUBTOTAL","totalCount":1,"perCustomerLimit":1,"validDays":7}""");
        admin().post().uri(CONSOLE + "/coupons/" + coupon + "/auto-distribute")
            .header("Content-Type", "application/json")
            .bodyValue("{\"allCustomers\":false,\"usernames\":[\"" + alice + "\",\"" + bob
                + "\"]}").exchange().expectStatus().isNoContent();
        admin().post().uri(CONSOLE + "/coupons/" + coupon + "/auto-distribute")
            .header("Content-Type", "application/json").bodyValue("{\"allCustomers\":true}")
            .exchange().expectStatus().isBadRequest();

        distributionScheduler.distributeCoupons().block();

        admin().get().uri(CONSOLE + "/coupons/" + coupon).exchange().expectBody()
            .jsonPath("$.issuedCount").isEqualTo(1)
            .jsonPath("$.distributionProcessedCount").isEqualTo(2)
            .jsonPath("$.distributionCompletedAt").isNotEmpty();
        var issued = db.sql("SELECT COUNT(*) AS n FROM customer_coupons WHERE coupon_id = :id")
            .bind("id", coupon).map(row -> row.get("n", Long.class)).one().block();
        assertThat(issued).isEqualTo(1);
    }
}
