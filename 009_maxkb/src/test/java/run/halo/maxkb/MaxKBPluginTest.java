package run.halo.maxkb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.client.WebClient;
import reactor.netty.DisposableServer;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.core.extension.content.Snapshot;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.SchemeManager;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginTestHost;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.event.HaloDocumentRebuildRequestEvent;
import run.halo.app.test.TestServer;
import run.halo.maxkb.extension.Application;
import run.halo.maxkb.extension.SyncRule;
import run.halo.maxkb.extension.Synchronization;
import run.halo.maxkb.finders.MaxKBFinder;
import run.halo.maxkb.processor.HaloDocProcessorFactory;
import stub.maxkb.MaxKBServer;

/**
 * The knowledge-base plugin joined to the platform stand-in behind its licence check, talking to
 * the stand-in knowledge-base server.
 */
@SpringBootTest(classes = TestServer.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"halo.work-dir=${java.io.tmpdir}/maxkb-plugin-test", "halo.admin.password=admin"})
@AutoConfigureWebTestClient(timeout = "30s")
class MaxKBPluginTest {

    static final String CONSOLE = "/apis/console.api.maxkb.halo.run/v1alpha1/";

    static DisposableServer knowledgeBase;

    static String host;

    static AnnotationConfigApplicationContext plugin;

    @Autowired
    WebTestClient webClient;

    @Autowired
    ExtensionClient client;

    @BeforeAll
    static void start(@Autowired ConfigurableApplicationContext server,
        @Autowired ExtensionClient client, @Autowired UserService userService) {
        knowledgeBase = MaxKBServer.start(0, "test-key", "admin", "admin");
        host = "http://localhost:" + knowledgeBase.port();
        plugin = PluginTestHost.startBehindTheCheck(server, HaloMaxKBPlugin.class,
            MaxKBPluginTest::registerKinds);
        var settings = new ConfigMap();
        settings.setMetadata(new Metadata());
        settings.getMetadata().setName("maxkb-configmap");
        settings.setData(Map.of(
            "base", JsonUtils.objectToJson(Map.of("host", host, "username", "admin",
                "password", "admin", "authType", "password")),
            "sync", "{\"onPublish\":true,\"onDelete\":true,\"onRelatedQuestion\":true}"));
        client.create(settings);
        var alice = new User();
        alice.setMetadata(new Metadata());
        alice.getMetadata().setName("alice");
        alice.setSpec(new User.UserSpec());
        alice.getSpec().setPassword("alice");
        userService.createUser(alice, Set.of()).block();
    }

    @AfterAll
    static void stop() {
        knowledgeBase.disposeNow();
    }

    /**
     * What HaloMaxKBPlugin.start() registers once its licence check has passed.
     */
    static void registerKinds(SchemeManager schemeManager) {
        try {
            var register = HaloMaxKBPlugin.class.getDeclaredMethod("registerScheme");
            register.setAccessible(true);
            register.invoke(new HaloMaxKBPlugin(new PluginContext("maxkb", "1.0.0"),
                schemeManager));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    WebTestClient as(String username) {
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth(username, username)).build();
    }

    /**
     * The plain dataset of the knowledge-base server, as the console lists it once the plugin
     * has read its settings.
     */
    @SuppressWarnings("unchecked")
    String datasetId() {
        await().atMost(Duration.ofSeconds(20)).until(() -> as("admin").get()
            .uri(CONSOLE + "datasets?keyword=Site").exchange().returnResult(String.class)
            .getResponseBody().blockFirst(), body -> body != null && body.contains("Site docs"));
        var items = (List<Map<String, String>>) as("admin").get()
            .uri(CONSOLE + "datasets?keyword=Site").exchange().expectBody(Map.class)
            .returnResult().getResponseBody().get("items");
        return items.getFirst().get("value");
    }

    void rule(String name, String category, String datasetId) {
        var rule = new SyncRule();
        rule.setMetadata(new Metadata());
        rule.getMetadata().setName(name);
        rule.setSpec(new SyncRule.Spec());
        rule.getSpec().setTypes(Set.of(SyncRule.SyncRuleType.POST));
        rule.getSpec().setStatus(SyncRule.RuleEnableStatusEnumType.ENABLED);
        rule.getSpec().setDatasetIds(Set.of(datasetId));
        rule.getSpec().setPost(new SyncRule.PostSyncRuleInfo());
        rule.getSpec().getPost().setCategories(Set.of(category));
        client.create(rule);
    }

    Post post(String name, String category, Post.VisibleEnum visible, String html,
        boolean asPublished) {
        var snapshot = new Snapshot();
        snapshot.setMetadata(new Metadata());
        snapshot.getMetadata().setName(name + "-snapshot");
        snapshot.setSpec(new Snapshot.SnapShotSpec());
        snapshot.getSpec().setContentPatch(html);
        client.create(snapshot);
        var post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setName(name);
        post.setSpec(new Post.PostSpec());
        post.getSpec().setTitle("Title of " + name);
        post.getSpec().setOwner("admin");
        post.getSpec().setVisible(visible);
        post.getSpec().setCategories(List.of(category));
        post.getSpec().setHeadSnapshot(name + "-snapshot");
        post.getSpec().setReleaseSnapshot(name + "-snapshot");
        if (asPublished) {
            // as the platform leaves a published post, so that it changes nothing on it
            post.getMetadata().setLabels(Map.of("content.halo.run/published", "true",
                "content.halo.run/archive-year", "2026"));
            post.getStatusOrDefault().setPermalink("/archives/" + name);
        } else {
            post.getSpec().setPublish(true);
        }
        client.create(post);
        return post;
    }

    Synchronization sync(String docId, Synchronization.Operate operate) {
        return client.list(Synchronization.class, s -> docId.equals(s.getSpec().getDocId())
            && operate == s.getSpec().getOperate(), null).stream().findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> knowledgeBaseDocument(String datasetId, String documentId) {
        var documents = WebClient.create(host).get().uri("/api/dataset/" + datasetId + "/document")
            .header("Authorization", "test-key").retrieve().bodyToMono(Map.class).block();
        return ((List<Map<String, Object>>) documents.get("data")).stream()
            .filter(document -> documentId.equals(document.get("id"))).findFirst().orElseThrow();
    }

    @Test
    void refusesToStartWithoutLicenceAndRegistersNothing() {
        var schemeManager = mock(SchemeManager.class);
        var refused = new HaloMaxKBPlugin(new PluginContext("maxkb", "1.0.0"), schemeManager);

        assertThatThrownBy(refused::start).hasMessageContaining("license");
        verifyNoInteractions(schemeManager);
    }

    @Test
    @SuppressWarnings("unchecked")
    void publishedPostReachesTheKnowledgeBaseSplitAndItsDeletionDisablesIt() {
        String dataset = datasetId();
        rule("kb-rule", "kb", dataset);
        post("hello", "kb", Post.VisibleEnum.PUBLIC,
            "<h1>Intro</h1><p>Hello there.</p><h2>Setup</h2><p>Run it.</p>", true);

        String docId = "post.content.halo.run-hello";
        await().atMost(Duration.ofSeconds(20)).until(() -> sync(docId,
            Synchronization.Operate.CREATE).getStatus().getPhase()
            == Synchronization.Phase.SUCCEEDED);
        var created = sync(docId, Synchronization.Operate.CREATE);
        assertThat(created.getSpec().getRuleName()).isEqualTo("kb-rule");
        String documentId = created.getStatus().getMaxkbDocumentMap().get(dataset);
        var document = knowledgeBaseDocument(dataset, documentId);
        assertThat((String) document.get("name")).startsWith("Title of hello-");
        var paragraphs = (List<Map<String, Object>>) document.get("paragraphs");
        assertThat(paragraphs).extracting(p -> p.get("title") + "|" + p.get("content"))
            .containsExactly("Title of hello- 目录|- Intro\n- Setup", "Intro|Hello there.",
                "Setup|Run it.");
        assertThat((List<Map<String, Object>>) paragraphs.get(1).get("problem_list"))
            .extracting(p -> p.get("content")).containsExactly("Intro");

        client.delete(client.fetch(Post.class, "hello").orElseThrow());
        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> {
            assertThat(sync(docId, Synchronization.Operate.DELETE).getStatus().getPhase())
                .isEqualTo(Synchronization.Phase.SUCCEEDED);
            var disabled = knowledgeBaseDocument(dataset, documentId);
            assertThat(disabled.get("is_active")).isEqualTo(false);
            assertThat((List<Map<String, Object>>) disabled.get("paragraphs"))
                .allSatisfy(p -> assertThat((List<?>) p.get("problem_list")).isEmpty());
        });
    }

    @Test
    void aPostItsAuthorPublishesIsSynchronized() {
        rule("author-rule", "author", datasetId());
        post("authored", "author", Post.VisibleEnum.PUBLIC, "<p>Mine.</p>", false);

        await().atMost(Duration.ofSeconds(20)).until(() -> sync("post.content.halo.run-authored",
            Synchronization.Operate.CREATE), s -> s != null
            && s.getStatus().getPhase() == Synchronization.Phase.SUCCEEDED);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPostWithoutHeadingsGetsNoContentsBlock() {
        String dataset = datasetId();
        rule("plain-rule", "plain", dataset);
        post("plain", "plain", Post.VisibleEnum.PUBLIC, "<p>Just text.</p>", true);

        String docId = "post.content.halo.run-plain";
        await().atMost(Duration.ofSeconds(20)).until(() -> sync(docId,
            Synchronization.Operate.CREATE), s -> s != null
            && s.getStatus().getPhase() == Synchronization.Phase.SUCCEEDED);
        var document = knowledgeBaseDocument(dataset, sync(docId, Synchronization.Operate.CREATE)
            .getStatus().getMaxkbDocumentMap().get(dataset));
        assertThat((List<Map<String, Object>>) document.get("paragraphs"))
            .extracting(p -> p.get("title") + "|" + p.get("content"))
            .containsExactly("|Just text.");
    }

    @Test
    void failedCallEndsTheSynchronizationFailedWithItsReason() {
        datasetId();
        rule("broken-rule", "broken", "no-such-dataset");
        post("broken", "broken", Post.VisibleEnum.PUBLIC, "<p>Lost words.</p>", true);

        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> {
            var failed = sync("post.content.halo.run-broken", Synchronization.Operate.CREATE);
            assertThat(failed.getStatus().getPhase()).isEqualTo(Synchronization.Phase.FAILED);
            assertThat(failed.getStatus().getFailureReason()).isEqualTo("UnexpectedError");
            assertThat(failed.getStatus().getFailureMessage())
                .contains("No dataset no-such-dataset");
        });
    }

    @Test
    void rulesMatchPostsAndPagesByTypeAndVisibility() {
        rule("public-posts", "match", "ds");
        var publicOnly = client.fetch(SyncRule.class, "public-posts").orElseThrow();
        publicOnly.getSpec().getPost().setVisible(Set.of(Post.VisibleEnum.PUBLIC));
        client.update(publicOnly);
        var pages = new SyncRule();
        pages.setMetadata(new Metadata());
        pages.getMetadata().setName("pages");
        pages.setSpec(new SyncRule.Spec());
        pages.getSpec().setTypes(Set.of(SyncRule.SyncRuleType.PAGE));
        pages.getSpec().setStatus(SyncRule.RuleEnableStatusEnumType.ENABLED);
        client.create(pages);
        post("open", "match", Post.VisibleEnum.PUBLIC, "<p>Open</p>", true);
        post("closed", "match", Post.VisibleEnum.INTERNAL, "<p>Closed</p>", true);
        var page = new SinglePage();
        page.setMetadata(new Metadata());
        page.getMetadata().setName("about");
        page.setSpec(new SinglePage.SinglePageSpec());
        client.create(page);

        var factory = plugin.getBean(HaloDocProcessorFactory.class);
        assertThat(ruleNames(factory, "post.content.halo.run", "open", true))
            .contains("public-posts").doesNotContain("pages");
        assertThat(ruleNames(factory, "post.content.halo.run", "closed", true))
            .doesNotContain("public-posts");
        assertThat(ruleNames(factory, "singlepage.content.halo.run", "about", true))
            .containsExactly("pages");
        assertThat(ruleNames(factory, "post.content.halo.run", "open", false)).isEmpty();
    }

    static List<String> ruleNames(HaloDocProcessorFactory factory, String type, String name,
        boolean exposed) {
        var document = new HaloDocument();
        document.setType(type);
        document.setMetadataName(name);
        document.setExposed(exposed);
        return factory.getSyncRules(document).defaultIfEmpty(List.of()).block().stream()
            .map(rule -> rule.getMetadata().getName()).toList();
    }

    @Test
    void mirroredAppsAreListedToThoseAllowed() {
        datasetId();
        as("admin").post().uri(CONSOLE + "applications/-/sync").exchange()
            .expectStatus().isNoContent();
        var app = client.list(Application.class, a -> "Helpdesk".equals(a.getSpec().getName()),
            null).getFirst();
        assertThat(app.getSpec().getToken()).isNotBlank();
        assertThat(app.getSpec().getIcon()).isEqualTo(host + "/ui/favicon.ico");

        as("admin").get().uri("/maxkb-apps").exchange().expectStatus().isOk()
            .expectBody(String.class).value(body -> assertThat(body)
                .contains("Helpdesk", "/maxkb-apps/" + app.getMetadata().getName()));
        as("admin").get().uri("/maxkb-apps/" + app.getMetadata().getName()).exchange()
            .expectStatus().isOk().expectBody(String.class).value(body -> assertThat(body)
                .contains(host + "/ui/chat/" + app.getMetadata().getName()));
        as("alice").get().uri("/maxkb-apps").exchange().expectBody(String.class)
            .value(body -> assertThat(body).contains("No app is open to you."));
        as("alice").get().uri("/maxkb-apps/" + app.getMetadata().getName()).exchange()
            .expectStatus().isForbidden();
        var finder = plugin.getBean(MaxKBFinder.class);
        assertThat(finder.listGrantedForUser("admin").block()).singleElement()
            .satisfies(group -> assertThat(group.applications()).extracting(
                item -> item.application().getSpec().getName()).containsExactly("Helpdesk"));
        assertThat(finder.listGrantedForUser("alice").block()).isEmpty();
    }

    @Test
    void rebuildPushesEveryMatchingDocumentAgain(@Autowired ConfigurableApplicationContext server) {
        rule("rebuild-rule", "rebuild", datasetId());
        post("again", "rebuild", Post.VisibleEnum.PUBLIC, "<h1>Again</h1><p>Once more.</p>",
            true);
        await().atMost(Duration.ofSeconds(20)).until(() -> syncsOf("again") == 1);

        server.publishEvent(new HaloDocumentRebuildRequestEvent(this));

        await().atMost(Duration.ofSeconds(20)).until(() -> syncsOf("again") == 2);
    }

    long syncsOf(String postName) {
        return client.list(Synchronization.class, s -> "rebuild-rule".equals(s.getSpec()
            .getRuleName()) && ("post.content.halo.run-" + postName).equals(s.getSpec()
            .getDocId()) && s.getStatus().getPhase() == Synchronization.Phase.SUCCEEDED, null)
            .size();
    }

    @Test
    void connectionIsTestedWithAnApiKeyOrAPassword() {
        testConnection(Map.of("host", host, "authType", "apiKey", "apiKey", "test-key"))
            .expectStatus().isOk().expectBody(Boolean.class).isEqualTo(true);
        testConnection(Map.of("host", host, "authType", "apiKey", "apiKey", "wrong"))
            .expectStatus().is4xxClientError();
        testConnection(Map.of("host", host, "username", "admin", "password", "admin"))
            .expectStatus().isOk().expectBody(Boolean.class).isEqualTo(true);
        testConnection(Map.of("host", host, "username", "admin", "password", "wrong"))
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("Wrong user name or password");
    }

    WebTestClient.ResponseSpec testConnection(Map<String, String> setting) {
        return as("admin").post().uri(CONSOLE + "test-connection")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(setting).exchange();
    }
}
