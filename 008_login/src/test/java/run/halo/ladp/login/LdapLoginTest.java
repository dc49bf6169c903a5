package run.halo.ladp.login;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.context.ReactorContextWebFilter;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import run.halo.app.core.extension.Role;
import run.halo.app.core.extension.RoleBinding;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.EndpointRegistry;
import run.halo.app.core.user.service.DefaultUserService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.DefaultExtensionClient;
import run.halo.app.extension.DefaultReactiveExtensionClient;
import run.halo.app.extension.DefaultSchemeManager;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionStore;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginContext;
import run.halo.app.security.DefaultLoginHandlerEnhancer;
import run.halo.ladp.login.endpoint.LdapEndpoint;
import run.halo.ladp.login.extension.LdapSource;
import run.halo.ladp.login.reconciler.LdapReconciler;
import run.halo.ladp.login.security.LdapWebFilter;

/**
 * The plugin's jobs behind its licence check, wired as the host wires the plugin, against the
 * in-memory directory of stubs/ldap (its size limit of 100 makes the sync page).
 */
class LdapLoginTest {

    static InMemoryDirectoryServer directory;

    AnnotationConfigApplicationContext plugin;

    WebTestClient web;

    @BeforeAll
    static void startDirectory() throws Exception {
        var config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        config.setMaxSizeLimit(100);
        directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, "../stubs/ldap/directory.ldif");
        directory.add("dn: ou=many,dc=example,dc=com", "objectClass: organizationalUnit",
            "ou: many");
        for (int i = 0; i < 150; i++) {
            directory.add("dn: uid=user" + i + ",ou=many,dc=example,dc=com",
                "objectClass: inetOrgPerson", "uid: user" + i, "cn: User " + i, "sn: " + i,
                "displayName: User " + i, "mail: user" + i + "@example.com");
        }
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    @BeforeEach
    void wirePlugin() {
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
        platform.registerBean(ReactiveUserDetailsService.class, () -> name ->
            platform.getBean(UserService.class).getUser(name)
                .map(u -> org.springframework.security.core.userdetails.User.withUsername(name)
                    .password(u.getSpec().getPassword()).roles("guest").build()));
        platform.registerBean(DefaultLoginHandlerEnhancer.class);
        var repository = new WebSessionServerSecurityContextRepository();
        platform.registerBean(WebSessionServerSecurityContextRepository.class, () -> repository);
        platform.refresh();
        var schemes = platform.getBean(SchemeManager.class);
        List.of(User.class, Role.class, RoleBinding.class).forEach(schemes::register);
        // What start() registers after the licence check.
        schemes.register(LdapSource.class, indexes -> {
            indexes.add(new IndexSpec().setName("enabled").setIndexFunc(
                IndexAttributeFactory.simpleAttribute(LdapSource.class,
                    s -> Boolean.toString(s.isEnable()))));
            indexes.add(new IndexSpec().setName("status").setIndexFunc(
                IndexAttributeFactory.simpleAttribute(LdapSource.class,
                    s -> s.getStatus() == null ? "" : s.getStatus().toString())));
        });
        plugin = new AnnotationConfigApplicationContext();
        plugin.setParent(platform);
        plugin.registerBean(PluginContext.class, () -> new PluginContext("plugin-ldap-login", "1"));
        plugin.scan("run.halo.ladp.login");
        plugin.refresh();
        var me = RouterFunctions.route().GET("/me", request -> ReactiveSecurityContextHolder
            .getContext().flatMap(c -> ServerResponse.ok().bodyValue(
                c.getAuthentication().getName()))).build();
        web = WebTestClient.bindToRouterFunction(
                EndpointRegistry.nest(plugin.getBean(LdapEndpoint.class)).and(me))
            .webFilter(new ReactorContextWebFilter(repository), plugin.getBean(LdapWebFilter.class))
            .build();
    }

    @AfterEach
    void close() {
        plugin.close();
    }

    static String source(String name, String userDn, String bind) {
        return """
            {"metadata":{"name":"%s"},"enable":true,"spec":{"displayName":"%s",
            "uri":"ldap://localhost:%d","userDn":"%s","userObjectClass":"inetOrgPerson",
            "userNameAttribute":"uid","emailAttribute":"mail","phoneAttribute":"telephoneNumber",
            "displayNameAttribute":"displayName","searchScope":"onelevel",%s,"bindRole":"guest"}}
            """.formatted(name, name, directory.getListenPort(), userDn, bind);
    }

    static final String SERVICE_BIND = """
        "bindType":"simple","bindDn":"cn=reader,dc=example,dc=com","bindCredential":"reader-secret"
        """.trim();

    WebTestClient.ResponseSpec create(String body) {
        return web.post().uri("/apis/console.ldap.halo.run/v1alpha1/ldapsources")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange();
    }

    void sync(String name) {
        plugin.getBean(LdapReconciler.class).reconcile(new Reconciler.Request(name));
    }

    WebTestClient.ResponseSpec login(String username, String password) {
        return web.post().uri("/login/ldap").contentType(MediaType.APPLICATION_FORM_URLENCODED)
            .bodyValue("username=" + username + "&password=" + password).exchange();
    }

    @Test
    void pluginRefusesToStartWithoutLicence() {
        assertThatThrownBy(plugin.getBean(LdapLoginPlugin.class)::start)
            .hasMessageContaining("invalid license");
    }

    @Test
    void sourceCreatedThroughConsoleTestsItsConnectionAndSyncsUsers() {
        create(source("corp", "ou=people,dc=example,dc=com", SERVICE_BIND))
            .expectStatus().isOk()
            .expectBody().jsonPath("$.status").isEqualTo("ok")
            .jsonPath("$.metadata.labels['plugin-ldap-login/mask-as-sync']").isEqualTo("true");
        sync("corp");

        web.get().uri("/apis/console.ldap.halo.run/v1alpha1/ldapsources/corp/users")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[?(@.user.metadata.name=='alice')].user.spec.email")
            .isEqualTo("alice@example.com");
        web.get().uri("/apis/console.ldap.halo.run/v1alpha1/ldapsources/corp").exchange()
            .expectBody().jsonPath("$.status").isEqualTo("ok")
            .jsonPath("$.metadata.labels['plugin-ldap-login/mask-as-sync']").doesNotExist();
    }

    @Test
    void sourceWithWrongServicePasswordIsRefused() {
        create(source("corp", "ou=people,dc=example,dc=com", SERVICE_BIND.replace("reader-secret",
            "wrong"))).expectStatus().isBadRequest();
    }

    @Test
    void syncReadsEveryPage() {
        create(source("many", "ou=many,dc=example,dc=com", SERVICE_BIND)).expectStatus().isOk();
        sync("many");

        web.get().uri("/apis/console.ldap.halo.run/v1alpha1/ldapsources/many/users?size=1")
            .exchange().expectBody().jsonPath("$.total").isEqualTo(150);
    }

    @Test
    void signsInWithTheDirectoryPasswordAndRefusesOthers() {
        create(source("corp", "ou=people,dc=example,dc=com", SERVICE_BIND)).expectStatus().isOk();

        var session = login("alice", "alice-secret").expectStatus().isFound()
            .expectHeader().location("/uc").returnResult(Void.class)
            .getResponseCookies().getFirst("SESSION").getValue();
        web.get().uri("/me").cookie("SESSION", session).exchange()
            .expectBody(String.class).isEqualTo("alice");
        assertThat(plugin.getBean(ExtensionClient.class).list(RoleBinding.class,
            RoleBinding.containsUser("alice"), null)).extracting(b -> b.getRoleRef().getName())
            .containsExactly("guest");

        login("alice", "bob-secret").expectHeader()
            .location("/login?method=ldap&error=invalid-credential");
        login("nobody", "alice-secret").expectHeader()
            .location("/login?method=ldap&error=invalid-credential");
    }

    @Test
    void localAccountOfTheSameNameIsRefused() {
        create(source("corp", "ou=people,dc=example,dc=com", SERVICE_BIND)).expectStatus().isOk();
        var local = new User();
        local.setMetadata(new Metadata());
        local.getMetadata().setName("alice");
        local.setSpec(new User.UserSpec());
        local.getSpec().setPassword("local-secret");
        plugin.getBean(UserService.class).createUser(local, Set.of()).block();

        login("alice", "alice-secret").expectHeader()
            .location("/login?method=ldap&error=invalid-credential");
    }

    @Test
    void autoSyncSourceNeverSyncedIsSyncedOnReconcile() {
        plugin.getBean(ExtensionClient.class).create(JsonUtils.jsonToObject(
            source("auto", "ou=people,dc=example,dc=com", SERVICE_BIND).replace("\"enable\":true",
                "\"enable\":true,\"setting\":{\"autoSync\":true,\"syncPeriod\":3600}"),
            LdapSource.class));
        sync("auto");

        web.get().uri("/apis/console.ldap.halo.run/v1alpha1/ldapsources/auto/users")
            .exchange().expectBody().jsonPath("$.total").isEqualTo(2);
    }

    @Test
    void disabledSourceIsIgnored() {
        create(source("corp", "ou=people,dc=example,dc=com", SERVICE_BIND)).expectStatus().isOk();
        web.put().uri("/apis/console.ldap.halo.run/v1alpha1/ldapsources/corp/disable").exchange()
            .expectBody().jsonPath("$.enable").isEqualTo(false);

        login("alice", "alice-secret").expectHeader()
            .location("/login?method=ldap&error=invalid-credential");
    }

    @Test
    void anonymousBindFindsTheUser() {
        create(source("anon", "ou=people,dc=example,dc=com", "\"bindType\":\"none\""))
            .expectStatus().isOk();

        login("bob", "bob-secret").expectHeader().location("/uc");
    }
}
