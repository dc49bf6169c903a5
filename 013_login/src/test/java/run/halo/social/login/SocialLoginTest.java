package run.halo.social.login;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseCookie;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.context.ReactorContextWebFilter;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import run.halo.app.core.extension.AuthProvider;
import run.halo.app.core.extension.Role;
import run.halo.app.core.extension.RoleBinding;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.UserConnection;
import run.halo.app.core.extension.endpoint.EndpointRegistry;
import run.halo.app.core.user.service.DefaultUserService;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.DefaultExtensionClient;
import run.halo.app.extension.DefaultReactiveExtensionClient;
import run.halo.app.extension.DefaultSchemeManager;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.DefaultExternalUrlSupplier;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.DefaultReactiveSettingFetcher;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.security.DefaultLoginHandlerEnhancer;
import run.halo.social.login.custom.DynamicWechatDomainAuthEndpoint;
import run.halo.social.login.endpoint.UserConnectionEndpoint;
import run.halo.social.login.endpoint.WorkWeixinEndpoint;
import run.halo.social.login.extension.AuthorizedClient;
import run.halo.social.login.extension.SocialClientRegistration;
import run.halo.social.login.extension.WechatWorkSuiteToken;
import run.halo.social.login.reconciler.AuthProviderReconciler;
import run.halo.social.login.reconciler.ConfigMapReconciler;
import run.halo.social.login.security.SocialAuthenticatorFilter;
import run.halo.social.login.security.SocialAuthorizationRequestRedirectWebFilter;

/**
 * The plugin's jobs behind its licence check, wired as the host wires the plugin, against the
 * sign-in provider stand-in of stubs/social-provider.
 */
class SocialLoginTest {

    static final String AES_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";

    static Process provider;

    static String providerUrl;

    AnnotationConfigApplicationContext plugin;

    ExtensionClient client;

    WebTestClient web;

    @BeforeAll
    static void startProvider() throws Exception {
        int port;
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        provider = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java")
            .toString(), "../stubs/social-provider/SocialProvider.java", String.valueOf(port),
            "alice", "bob").redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(provider.getInputStream())).readLine();
        providerUrl = "http://localhost:" + port;
    }

    @AfterAll
    static void stopProvider() {
        provider.destroy();
    }

    @BeforeEach
    void wirePlugin() throws Exception {
        var platform = new GenericApplicationContext();
        platform.registerBean(DefaultSchemeManager.class);
        platform.registerBean(Converter.class, () -> criteria -> {
            throw new UnsupportedOperationException();
        });
        platform.registerBean(ExtensionStore.class);
        platform.registerBean(DefaultExtensionClient.class);
        platform.registerBean(DefaultReactiveExtensionClient.class);
        platform.registerBean(PasswordEncoder.class,
            PasswordEncoderFactories::createDelegatingPasswordEncoder);
        platform.registerBean(DefaultUserService.class);
        platform.registerBean(DefaultLoginHandlerEnhancer.class);
        var externalUrl = new DefaultExternalUrlSupplier("");
        platform.registerBean(DefaultExternalUrlSupplier.class, () -> externalUrl);
        platform.registerBean(ExternalLinkProcessor.class);
        var repository = new WebSessionServerSecurityContextRepository();
        platform.registerBean(WebSessionServerSecurityContextRepository.class, () -> repository);
        platform.refresh();
        var schemes = platform.getBean(SchemeManager.class);
        List.of(User.class, Role.class, RoleBinding.class, ConfigMap.class, AuthProvider.class,
            UserConnection.class, AuthorizedClient.class, SocialClientRegistration.class,
            WechatWorkSuiteToken.class).forEach(schemes::register);
        client = platform.getBean(ExtensionClient.class);
        plugin = new AnnotationConfigApplicationContext();
        plugin.setParent(platform);
        plugin.registerBean(PluginContext.class,
            () -> new PluginContext("plugin-social-login", "1"));
        plugin.registerBean(ReactiveSettingFetcher.class, () -> new DefaultReactiveSettingFetcher(
            platform.getBean(DefaultReactiveExtensionClient.class), "plugin-social-login-configmap"));
        plugin.scan("run.halo.social.login");
        plugin.refresh();
        var me = RouterFunctions.route().GET("/me", request -> ReactiveSecurityContextHolder
            .getContext().flatMap(c -> ServerResponse.ok().bodyValue(
                c.getAuthentication().getName()))).build();
        web = WebTestClient.bindToRouterFunction(
                EndpointRegistry.nest(plugin.getBean(UserConnectionEndpoint.class))
                    .and(EndpointRegistry.nest(plugin.getBean(WorkWeixinEndpoint.class)))
                    .and(plugin.getBean(DynamicWechatDomainAuthEndpoint.class)).and(me))
            .webFilter(new ReactorContextWebFilter(repository),
                plugin.getBean(SocialAuthorizationRequestRedirectWebFilter.class),
                plugin.getBean(SocialAuthenticatorFilter.class))
            .build();
    }

    @AfterEach
    void close() {
        plugin.close();
    }

    String createProvider(String authType, String tokenPath, String userInfoPath,
        Map<String, String> setting) {
        var created = web.post().uri("/apis/console.social.halo.run/v1alpha1/auth-providers")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("authType", authType, "scopes", List.of("profile"),
                "authorizationUri", providerUrl + "/oauth2/authorize",
                "tokenUri", providerUrl + tokenPath, "userInfoUri", providerUrl + userInfoPath,
                "userNameAttributeName", "sub", "displayName", authType))
            .exchange().expectStatus().isOk().expectBody(AuthProvider.class).returnResult()
            .getResponseBody();
        String name = created.getMetadata().getName();
        var configMap = client.fetch(ConfigMap.class, "social-login-" + name + "-config")
            .orElseThrow();
        configMap.getData().put("genericSocialLogin", JsonUtils.objectToJson(setting));
        client.update(configMap);
        return name;
    }

    /**
     * Follows the sign-in as a browser does; gives the session cookie after the callback.
     */
    WebTestClient.ResponseSpec signIn(String providerName, String member, String[] session)
        throws Exception {
        var redirect = web.get().uri("/social/authorization/" + providerName + "?login_hint="
            + member).exchange().expectStatus().isFound().returnResult(Void.class);
        session[0] = redirect.getResponseCookies().getFirst("SESSION").getValue();
        var callback = URI.create(HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(redirect.getResponseHeaders().getLocation()).build(),
                HttpResponse.BodyHandlers.discarding())
            .headers().firstValue("Location").orElseThrow());
        var result = web.get().uri(callback.getPath() + "?" + callback.getQuery())
            .cookie("SESSION", session[0]).exchange();
        ResponseCookie renewed = result.returnResult(Void.class).getResponseCookies()
            .getFirst("SESSION");
        if (renewed != null) {
            session[0] = renewed.getValue();
        }
        return result;
    }

    @Test
    void pluginRefusesToStartWithoutLicence() {
        assertThatThrownBy(plugin.getBean(SocialLoginPlugin.class)::start)
            .hasMessageContaining("invalid license");
    }

    @Test
    void customProviderSignsInThroughTheProvider() throws Exception {
        String name = createProvider("oauth2", "/oauth2/token", "/oauth2/userinfo",
            Map.of("clientId", "halo", "clientSecret", "secret"));
        assertThat(client.fetch(AuthProvider.class, name).orElseThrow().getSpec()
            .getAuthenticationUrl()).isEqualTo("/social/authorization/" + name);

        var session = new String[1];
        signIn(name, "bob", session).expectHeader().location("/uc");

        web.get().uri("/me").cookie("SESSION", session[0]).exchange()
            .expectBody(String.class).isEqualTo("bob");
        assertThat(client.fetch(AuthorizedClient.class, name + "-bob")).isPresent();
    }

    @Test
    void callbackWithUnknownStateIsRefused() {
        String name = createProvider("oauth2", "/oauth2/token", "/oauth2/userinfo",
            Map.of("clientId", "halo", "clientSecret", "secret"));

        web.get().uri("/login/social/code/" + name + "?code=x&state=forged").exchange()
            .expectStatus().isFound().expectHeader().location("/login?oauth2_error");
    }

    @Test
    void workWechatSignInCreatesTheUserOnceAndReusesItsConnection() throws Exception {
        String name = createProvider("wechatwork_self_app", "/cgi-bin/gettoken",
            "/cgi-bin/auth/getuserinfo", Map.of("clientId", "1000002", "clientSecret", "secret",
                "corpId", "wwcorp", "roleMetadataName", "guest"));
        var session = new String[1];

        signIn(name, "alice", session).expectHeader().location("/uc");
        signIn(name, "alice", session).expectHeader().location("/uc");

        web.get().uri("/me").cookie("SESSION", session[0]).exchange()
            .expectBody(String.class).isEqualTo("alice");
        var user = client.fetch(User.class, "alice").orElseThrow();
        assertThat(user.getSpec().getDisplayName()).isEqualTo("Alice");
        assertThat(user.getSpec().getEmail()).isEqualTo("alice@example.com");
        assertThat(user.getSpec().getPassword()).isNotEmpty();
        assertThat(client.list(RoleBinding.class, RoleBinding.containsUser("alice"), null))
            .extracting(b -> b.getRoleRef().getName()).containsExactly("guest");
        assertThat(client.list(UserConnection.class, c -> true, null)).singleElement()
            .satisfies(c -> assertThat(c.getSpec().getUsername()).isEqualTo("alice"));
    }

    @Test
    void deletingProviderRemovesItsConfigAndRegistration() {
        String name = createProvider("oauth2", "/oauth2/token", "/oauth2/userinfo", Map.of());
        var system = new ConfigMap();
        system.setMetadata(new Metadata());
        system.getMetadata().setName("system");
        system.setData(Map.of("authProvider", "{\"states\":[{\"name\":\"" + name
            + "\",\"enabled\":true},{\"name\":\"other\",\"enabled\":true}]}"));
        client.create(system);

        web.delete().uri("/apis/console.social.halo.run/v1alpha1/auth-providers/" + name)
            .exchange().expectStatus().isOk();

        assertThat(client.fetch(AuthProvider.class, name)).isEmpty();
        assertThat(client.fetch(SocialClientRegistration.class, name)).isEmpty();
        assertThat(client.fetch(ConfigMap.class, "social-login-" + name + "-config")).isEmpty();
        assertThat(client.fetch(ConfigMap.class, "system").orElseThrow().getData())
            .containsEntry("authProvider", "{\"states\":[{\"name\":\"other\",\"enabled\":true,"
                + "\"priority\":0}]}");

        String orphan = createProvider("oauth2", "/oauth2/token", "/oauth2/userinfo", Map.of());
        client.delete(client.fetch(ConfigMap.class, "social-login-" + orphan + "-config")
            .orElseThrow());
        web.delete().uri("/apis/console.social.halo.run/v1alpha1/auth-providers/" + orphan)
            .exchange().expectStatus().isOk();
        assertThat(client.fetch(AuthProvider.class, orphan)).isEmpty();
    }

    String wechatWorkNotify(String name, String receiver, String message, String token)
        throws Exception {
        var key = Base64.getDecoder().decode(AES_KEY + "=");
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        byte[] from = receiver.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + from.length;
        int pad = 32 - length % 32;
        var plain = ByteBuffer.allocate(length + pad).put(new byte[16]).putInt(msg.length)
            .put(msg).put(from);
        while (plain.hasRemaining()) {
            plain.put((byte) pad);
        }
        var cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
            new IvParameterSpec(Arrays.copyOf(key, 16)));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
        String[] parts = {token, "1700000000", "nonce", encrypted};
        Arrays.sort(parts);
        String signature = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
            .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
        return "/apis/api.plugin.halo.run/v1alpha1/plugins/plugin-social-anonymous/" + name
            + "/notify?msg_signature=" + signature + "&timestamp=1700000000&nonce=nonce&echostr="
            + encrypted.replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
    }

    @Test
    void workWechatCallbacksCheckTheSignatureAndKeepTheSuiteToken() throws Exception {
        String name = createProvider("wechatwork_external_app", "/cgi-bin/service/get_suite_token",
            "/cgi-bin/service/auth/getuserinfo3rd", Map.of("clientId", "suite1",
                "clientSecret", "secret", "corpId", "wwcorp", "token", "tk",
                "encodingAESKey", AES_KEY));

        web.get().uri(URI.create(wechatWorkNotify(name, "wwcorp", "echo-42", "tk"))).exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo("echo-42");
        web.get().uri(URI.create(wechatWorkNotify(name, "wwcorp", "echo-42", "forged")))
            .exchange().expectStatus().is5xxServerError();

        String notify = wechatWorkNotify(name, "suite1",
            "<xml><SuiteId>suite1</SuiteId><SuiteTicket>ticket-7</SuiteTicket></xml>", "tk");
        String encrypted = java.net.URLDecoder.decode(notify.replaceAll(".*echostr=", ""),
            StandardCharsets.UTF_8);
        web.post().uri(URI.create(notify.replaceAll("&echostr=.*", "")))
            .bodyValue("<xml><Encrypt><![CDATA[" + encrypted + "]]></Encrypt></xml>").exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo("success");
        var token = client.fetch(WechatWorkSuiteToken.class, "suite1").orElseThrow().getSpec();
        assertThat(token.getTicket()).isEqualTo("ticket-7");
        assertThat(token.getSuiteAccessToken()).isNotBlank();
    }

    @Test
    void reconcilersRewriteOldUrlsAndServeTheDomainFile() {
        var provider = new AuthProvider();
        provider.setMetadata(new Metadata());
        provider.getMetadata().setName("old");
        provider.getMetadata().setLabels(Map.of("plugin.halo.run/plugin-name",
            "plugin-social-login"));
        provider.setSpec(new AuthProvider.AuthProviderSpec());
        provider.getSpec().setAuthenticationUrl("/login/social/authorization/old");
        provider.getSpec().setBindingUrl("/login/social/authorization/old");
        provider.getSpec().setUnbindUrl("/login/social/unbind/old");
        client.create(provider);
        plugin.getBean(AuthProviderReconciler.class).reconcile(new Reconciler.Request("old"));
        assertThat(client.fetch(AuthProvider.class, "old").orElseThrow().getSpec())
            .satisfies(s -> assertThat(s.getAuthenticationUrl()).isEqualTo(
                "/social/authorization/old"))
            .satisfies(s -> assertThat(s.getUnbindUrl()).isEqualTo(
                "/apis/uc.api.auth.halo.run/v1alpha1/user-connections/old/disconnect"));

        var configMap = new ConfigMap();
        configMap.setMetadata(new Metadata());
        configMap.getMetadata().setName("social-login-wechatwork-external-app-config");
        configMap.setData(Map.of("genericSocialLogin", JsonUtils.objectToJson(Map.of(
            "domainAuthFile", providerUrl + "/files/WW_verify_abc.txt"))));
        client.create(configMap);
        plugin.getBean(ConfigMapReconciler.class).reconcile(
            new Reconciler.Request("social-login-wechatwork-external-app-config"));
        web.get().uri("/WW_verify_abc.txt").accept(MediaType.TEXT_HTML).exchange()
            .expectStatus().isOk().expectBody(String.class).isEqualTo("{\"error\":\"not_found\"}");

        client.delete(configMap);
        plugin.getBean(ConfigMapReconciler.class).reconcile(
            new Reconciler.Request("social-login-wechatwork-external-app-config"));
        web.get().uri("/WW_verify_abc.txt").accept(MediaType.TEXT_HTML).exchange()
            .expectStatus().isNotFound();
    }
}
