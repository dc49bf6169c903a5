package run.halo.app.security;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.MediaType;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.security.authentication.login.HaloUser;
import run.halo.app.security.authentication.phone.PhoneUserDetailsService;

/**
 * Phone sign-in and the phone step of profile completion, as a signed-in user calls them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class PhoneSignInTest {

    private static final String PAGE = "/complete-profile/phone";

    @Autowired
    WebTestClient webClient;

    @Autowired
    UserService userService;

    @Autowired
    ExtensionClient client;

    @Autowired
    PhoneVerificationService phoneVerificationService;

    @Autowired
    PhoneUserDetailsService phoneUserDetailsService;

    @BeforeEach
    void mustVerifyPhone() {
        var system = client.fetch(ConfigMap.class, "system").orElseThrow();
        system.getData().put("user", "{\"mustVerifyPhoneOnRegistration\":true}");
        client.update(system);
    }

    private WebTestClient as(String username, String phone) {
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(username);
        user.setSpec(new User.UserSpec());
        user.getSpec().setPhone(phone);
        user.getSpec().setPassword("secret");
        user.getSpec().setTwoFactorAuthEnabled(true);
        user.getSpec().setEmailVerified(true);
        userService.createUser(user, Set.of("editor")).block();
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth(username, "secret")).build();
    }

    private WebTestClient.ResponseSpec sendCode(WebTestClient client, String phone) {
        return client.post().uri(PAGE + "/send-code").contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("phone", phone)).exchange();
    }

    private String token(WebTestClient client, String phone) {
        return sendCode(client, phone).expectStatus().isAccepted()
            .expectBody(Map.class).returnResult().getResponseBody().get("token").toString();
    }

    private String codeOf(String token) {
        return phoneVerificationService.getCodeToken(token).block().getCode();
    }

    private WebTestClient.ResponseSpec post(WebTestClient client, String uri,
        Map<String, String> fields) {
        var form = new LinkedMultiValueMap<String, String>();
        form.setAll(fields);
        return client.post().uri(uri).contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .body(BodyInserters.fromFormData(form)).exchange();
    }

    private String phoneOf(String username) {
        return client.fetch(User.class, username).orElseThrow().getSpec().getPhone();
    }

    @Test
    void findsTheUserOfAPhoneWithRolesAndTwoFactor() {
        as("phone-owner", "13700000001");

        var details = (HaloUser) phoneUserDetailsService.findByPhone("13700000001").block();

        assertThat(details.getUsername()).isEqualTo("phone-owner");
        assertThat(details.getAuthorities()).extracting(GrantedAuthority::getAuthority)
            .containsExactlyInAnyOrder("ROLE_editor", "ROLE_authenticated", "ROLE_anonymous");
        assertThat(details.isTwoFactorAuthEnabled()).isTrue();
        assertThat(phoneUserDetailsService.findByPhone("13700000009").blockOptional()).isEmpty();
    }

    @Test
    void userWithoutPhoneVerifiesOneAndGoesOn() {
        var user = as("no-phone", null);
        user.get().uri(PAGE).exchange().expectStatus().isOk()
            .expectBody(String.class).value(html -> assertThat(html).contains("phoneToken"));
        String token = token(user, "13700000002");

        post(user, PAGE, Map.of("phone", "13700000002", "phoneCode", codeOf(token),
            "phoneToken", token))
            .expectStatus().isFound().expectHeader().location("/");

        assertThat(phoneOf("no-phone")).isEqualTo("13700000002");
        user.get().uri(PAGE).exchange().expectStatus().isFound();
    }

    @Test
    void refusesWrongCodesTokensAndChangedPhones() {
        var user = as("wrong-code", null);
        String token = token(user, "13700000003");

        post(user, PAGE, Map.of("phone", "13700000003", "phoneCode", "x", "phoneToken", token))
            .expectStatus().isOk().expectBody(String.class)
            .value(html -> assertThat(html).contains("invalid or expired"));
        post(user, PAGE, Map.of("phone", "13700000003", "phoneCode", codeOf(token),
            "phoneToken", "unknown"))
            .expectStatus().isOk().expectBody(String.class)
            .value(html -> assertThat(html).contains("invalid or expired"));
        post(user, PAGE, Map.of("phone", "13700000004", "phoneCode", codeOf(token),
            "phoneToken", token))
            .expectStatus().isOk().expectBody(String.class)
            .value(html -> assertThat(html).contains("phone number changed"));
        assertThat(phoneOf("wrong-code")).isNull();
    }

    @Test
    void refusesAPhoneOfAnotherUserAndTooManyCodes() {
        as("first-owner", "13700000005");
        var user = as("second", null);

        sendCode(user, "13700000005").expectStatus().isBadRequest();
        sendCode(user, "1234").expectStatus().isBadRequest();
        token(user, "13700000006");
        sendCode(user, "13700000006").expectStatus().isEqualTo(429);
    }

    @Test
    void signsInWithACodeSentToThePhone() {
        as("phone-login", "13700000007");
        String token = webClient.post().uri("/login/phone/send-code")
            .body(BodyInserters.fromFormData("phone", "13700000007")).exchange()
            .expectStatus().isAccepted()
            .expectBody(Map.class).returnResult().getResponseBody().get("token").toString();
        String code = codeOf(token);

        post(webClient, "/login/phone", Map.of("phone", "13700000007", "code", "0",
            "token", token)).expectStatus().isUnauthorized();
        var session = post(webClient, "/login/phone", Map.of("phone", "13700000007",
            "code", code, "token", token))
            .expectStatus().isFound().returnResult(Void.class)
            .getResponseCookies().getFirst("SESSION");

        webClient.get().uri("/api/v1alpha1/users/phone-login")
            .cookie(session.getName(), session.getValue())
            .exchange().expectStatus().isOk();
    }
}
