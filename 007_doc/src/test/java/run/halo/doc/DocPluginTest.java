package run.halo.doc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexAttributeFactory;
import run.halo.app.extension.index.IndexSpec;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.PluginTestHost;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.app.search.HaloDocument;
import run.halo.app.test.TestServer;
import run.halo.doc.extensions.Doc;
import run.halo.doc.extensions.DocTree;
import run.halo.doc.extensions.Project;
import run.halo.doc.extensions.ProjectVersion;
import run.halo.doc.infra.search.DocsMeDocumentsProvider;

/**
 * The doc plugin joined to the platform stand-in behind its licence check: its kinds created
 * through the API, reconciled, edited through the user-centre endpoints and rendered under /docs.
 */
@SpringBootTest(classes = TestServer.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"halo.work-dir=${java.io.tmpdir}/doc-plugin-test", "halo.admin.password=admin"})
@AutoConfigureWebTestClient(timeout = "30s")
class DocPluginTest {

    static final String API = "/apis/doc.halo.run/v1alpha1/";

    static final String UC = "/apis/api.uc.doc.halo.run/v1alpha1/docs";

    static AnnotationConfigApplicationContext plugin;

    @Autowired
    WebTestClient webClient;

    @Autowired
    ExtensionClient client;

    @BeforeAll
    static void startBehindTheCheck(@Autowired ConfigurableApplicationContext server,
        @Autowired UserService userService) {
        plugin = PluginTestHost.startBehindTheCheck(server, HaloDocPlugin.class,
            DocPluginTest::registerKinds);
        var alice = new User();
        alice.setMetadata(new Metadata());
        alice.getMetadata().setName("alice");
        alice.setSpec(new User.UserSpec());
        alice.getSpec().setPassword("alice");
        userService.createUser(alice, Set.of()).block();
    }

    /**
     * What HaloDocPlugin.start() registers once its licence check has passed.
     */
    static void registerKinds(SchemeManager schemeManager) {
        schemeManager.register(Doc.class);
        schemeManager.register(DocTree.class, specs -> {
            specs.add(new IndexSpec().setName("spec.priority").setIndexFunc(IndexAttributeFactory
                .simpleAttribute(DocTree.class, t -> String.valueOf(t.getSpec().getPriority()))));
            specs.add(new IndexSpec().setName("spec.type").setIndexFunc(IndexAttributeFactory
                .simpleAttribute(DocTree.class, t -> t.getSpec().getType().name())));
            specs.add(new IndexSpec().setName("spec.projectVersionName").setIndexFunc(
                IndexAttributeFactory.simpleAttribute(DocTree.class,
                    t -> t.getSpec().getProjectVersionName())));
        });
        schemeManager.register(Project.class, specs -> specs.add(new IndexSpec()
            .setName("spec.slug").setUnique(true).setIndexFunc(IndexAttributeFactory
                .simpleAttribute(Project.class, p -> p.getSpec().getSlug()))));
        schemeManager.register(ProjectVersion.class, specs -> {
            specs.add(new IndexSpec().setName("spec.projectName").setIndexFunc(
                IndexAttributeFactory.simpleAttribute(ProjectVersion.class,
                    v -> v.getSpec().getProjectName())));
            specs.add(new IndexSpec().setName("spec.slug").setIndexFunc(IndexAttributeFactory
                .simpleAttribute(ProjectVersion.class, v -> v.getSpec().getSlug())));
        });
    }

    WebTestClient as(String username) {
        return webClient.mutate().defaultHeaders(h -> h.setBasicAuth(username, username)).build();
    }

    void create(String plural, String json) {
        as("admin").post().uri(API + plural).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(json).exchange().expectStatus().isOk();
    }

    void version(String name, String project, String slug, String parent) {
        create("projectversions", """
            {"metadata":{"name":"%s"},"spec":{"projectName":"%s","slug":"%s","owner":"admin",
            "publish":true,"parentVersion":%s}}""".formatted(name, project, slug,
            parent == null ? "null" : "\"" + parent + "\""));
    }

    void project(String name, String preferredVersion, boolean authorizeRequired) {
        create("projects", """
            {"metadata":{"name":"%s"},"spec":{"slug":"%s","preferredVersionRef":{"name":"%s"},
            "enableComment":true,"authorizeRequired":%s}}""".formatted(name, name,
            preferredVersion, authorizeRequired));
    }

    void node(String name, String version, String slug, String type, String parent,
        int priority) {
        create("doctrees", """
            {"metadata":{"name":"%s"},"spec":{"title":"%s","slug":"%s","type":"%s",
            "projectVersionName":"%s","parent":%s,"priority":%d,"docName":"%s"}}"""
            .formatted(name, "Title of " + name, slug, type, version,
                parent == null ? "null" : "\"" + parent + "\"", priority, name + "-doc"));
    }

    /**
     * Drafts the doc of a node, edits it once (the edit is rendered from its markdown) and
     * publishes it; a call that meets a reconciler's change (409) is made again.
     */
    void writeDoc(String nodeName, String markdown) {
        String docName = nodeName + "-doc";
        ok(() -> as("admin").post().uri(UC).contentType(MediaType.APPLICATION_JSON).bodyValue("""
            {"doc":{"metadata":{"name":"%s"},"spec":{"docTreeName":"%s"}},
            "content":{"raw":"draft","content":"<p>draft</p>","rawType":"markdown"}}"""
            .formatted(docName, nodeName)));
        ok(() -> as("admin").put().uri(UC + "/" + docName + "/head-content")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(new run.halo.doc.model.Content(markdown, "", "markdown")));
        ok(() -> as("admin").put().uri(UC + "/" + docName + "/publish"));
    }

    void ok(Supplier<WebTestClient.RequestHeadersSpec<?>> call) {
        await().atMost(Duration.ofSeconds(10)).until(() -> call.get().exchange()
            .returnResult(String.class).getStatus().value() == 200);
    }

    String permalink(String node) {
        return client.fetch(DocTree.class, node).map(t -> t.getStatus().getPermalink())
            .orElse(null);
    }

    String page(String path) {
        return webClient.get().uri(path).exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void refusesToStartWithoutLicenceAndRegistersNothing() {
        var schemeManager = mock(SchemeManager.class);
        var refused = new HaloDocPlugin(new PluginContext("docsme", "1.0.0"), schemeManager,
            client, mock(PluginsRootGetter.class));

        assertThatThrownBy(refused::start).hasMessageContaining("license");
        verifyNoInteractions(schemeManager);
    }

    @Test
    void projectWithTwoVersionsIsReconciledRenderedAndSearchable() {
        version("halo-v1", "halo", "v1", null);
        version("halo-v2", "halo", "v2", "halo-v1");
        project("halo", "halo-v2", false);
        node("guide", "halo-v2", "guide", "TREE", null, 1);
        node("intro", "halo-v2", "intro", "DOC", "guide", 10);
        node("setup", "halo-v2", "setup", "DOC", "guide", 2);
        node("old", "halo-v1", "old", "DOC", null, 1);
        writeDoc("intro", ":::tip Careful\nUse **it** well.\n:::\n");
        writeDoc("setup", "Run `setup`.");
        writeDoc("old", "Old words.");

        await().atMost(Duration.ofSeconds(20)).untilAsserted(() -> {
            assertThat(permalink("intro")).isEqualTo("/docs/halo/guide/intro");
            assertThat(permalink("old")).isEqualTo("/docs/halo/v1/old");
            assertThat(client.fetch(Project.class, "halo").orElseThrow().getStatus()
                .getTotalDocs()).isEqualTo(2);
        });
        String intro = page("/docs/halo/guide/intro");
        assertThat(intro).contains("class=\"admonition admonition-tip\"", "Careful",
            "<strong>it</strong>", "Comments are open");
        // the sidebar follows the priorities, and the versions their parent chain, newest first
        String sidebar = intro.substring(intro.indexOf("<aside>"));
        assertThat(sidebar.indexOf("Title of setup")).isLessThan(sidebar.indexOf("Title of intro"));
        assertThat(intro.indexOf(">v2<")).isLessThan(intro.indexOf(">v1<"));
        assertThat(page("/docs/halo")).contains("Title of setup", "<code>setup</code>");
        assertThat(page("/docs/halo/v1/old")).contains("Old words.");
        assertThat(page("/docs/halo/guide")).contains("Title of guide", "/docs/halo/guide/setup");
        assertThat(page("/docs")).contains("/docs/halo");

        var documents = plugin.getBean(DocsMeDocumentsProvider.class).fetchAll().collectList()
            .block();
        assertThat(documents).extracting(HaloDocument::getId)
            .contains("doc.halo.run-intro-doc", "doc.halo.run-setup-doc", "doc.halo.run-old-doc");
        assertThat(documents).filteredOn(d -> d.getId().equals("doc.halo.run-intro-doc"))
            .singleElement().satisfies(d -> {
                assertThat(d.getPermalink()).isEqualTo("/docs/halo/guide/intro");
                assertThat(d.getCategories()).containsExactly("project:halo",
                    "version:halo-v2", "lang:default");
            });
        // the docs' provider is among the started plugin's, so a rebuild keeps them
        as("admin").post().uri("/apis/console.api.halo.run/v1alpha1/indices/-/rebuild").exchange()
            .expectStatus().is2xxSuccessful();
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> webClient.get()
            .uri("/apis/api.halo.run/v1alpha1/indices/-/search?keyword=careful").exchange()
            .expectBody().jsonPath("$[0].id").isEqualTo("doc.halo.run-intro-doc"));

        // spec.slug is a unique index of projects
        as("admin").post().uri(API + "projects").contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"metadata\":{\"name\":\"halo-copy\"},\"spec\":{\"slug\":\"halo\"}}")
            .exchange().expectStatus().isEqualTo(409);
        assertThat(page("/docs/halo")).contains("Title of setup");
    }

    @Test
    void userCentreEndpointsAndPagesCheckTheProjectsPermissions() {
        version("open-v1", "open", "v1", null);
        project("open", "open-v1", false);
        node("open-page", "open-v1", "page", "DOC", null, 1);
        writeDoc("open-page", "Hello");
        webClient.put().uri(UC + "/open-page-doc/unpublish").exchange()
            .expectStatus().isUnauthorized();
        as("alice").put().uri(UC + "/open-page-doc/unpublish").exchange().expectStatus().isForbidden();
        as("alice").get().uri(UC + "/open-page-doc").exchange().expectStatus().isOk();
        as("admin").get().uri(UC + "/open-page-doc/head-content").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.raw").isEqualTo("Hello");

        version("secret-v1", "secret", "v1", null);
        project("secret", "secret-v1", true);
        node("secret-page", "secret-v1", "page", "DOC", null, 1);
        writeDoc("secret-page", "Hidden");
        await().atMost(Duration.ofSeconds(20))
            .until(() -> "/docs/secret/page".equals(permalink("secret-page")));
        webClient.get().uri("/docs/secret/page").exchange().expectStatus().isUnauthorized();
        webClient.get().uri(UC + "/secret-page-doc").exchange().expectStatus().isUnauthorized();
        as("alice").get().uri("/docs/secret/page").exchange().expectStatus().isOk()
            .expectBody(String.class).value(body -> assertThat(body).contains("Hidden"));
        assertThat(page("/docs")).contains("/docs/open").doesNotContain("/docs/secret");
    }

    @Test
    void aVersionNamingItselfAsParentCopiesNoTreesIntoItself() {
        version("self-v1", "self", "v1", null);
        project("self", "self-v1", false);
        node("self-page", "self-v1", "page", "DOC", null, 1);
        await().atMost(Duration.ofSeconds(20))
            .until(() -> "/docs/self/page".equals(permalink("self-page")));

        await().atMost(Duration.ofSeconds(10)).ignoreExceptions().until(() -> {
            var version = client.fetch(ProjectVersion.class, "self-v1").orElseThrow();
            version.getSpec().setParentVersion("self-v1");
            version.getMetadata().setAnnotations(
                new HashMap<>(Map.of(ProjectVersion.COPY_FROM_PRE_VERSION, "true")));
            client.update(version);
            return true;
        });
        await().atMost(Duration.ofSeconds(20)).until(() -> client.fetch(ProjectVersion.class,
            "self-v1").orElseThrow().getSpec().getParentVersion() == null);
        assertThat(client.list(DocTree.class,
            t -> "self-v1".equals(t.getSpec().getProjectVersionName()), null)).hasSize(1);
    }

    @Test
    void aNodeWhosePermalinkIsTakenIsMarkedInvalid() {
        version("clash-v1", "clash", "v1", null);
        project("clash", "clash-v1", false);
        node("first", "clash-v1", "same", "DOC", null, 1);
        await().atMost(Duration.ofSeconds(20))
            .until(() -> "/docs/clash/same".equals(permalink("first")));
        node("second", "clash-v1", "same", "DOC", null, 2);

        await().atMost(Duration.ofSeconds(20)).untilAsserted(() ->
            assertThat(client.fetch(DocTree.class, "second").orElseThrow().getStatus()
                .getConditions()).extracting(c -> c.getType() + ":" + c.getReason())
                .contains("INVALID:Duplicate"));
        assertThat(permalink("second")).isNull();
        assertThat(permalink("first")).isEqualTo("/docs/clash/same");
    }

    @Test
    void renamingACatalogMovesItsPagesAndDeletingItDeletesThem() {
        version("move-v1", "move", "v1", null);
        project("move", "move-v1", false);
        node("part", "move-v1", "part", "TREE", null, 1);
        node("leaf", "move-v1", "leaf", "DOC", "part", 1);
        writeDoc("leaf", "Leaf words");
        await().atMost(Duration.ofSeconds(20))
            .until(() -> "/docs/move/part/leaf".equals(permalink("leaf")));

        var part = client.fetch(DocTree.class, "part").orElseThrow();
        part.getSpec().setSlug("chapter");
        client.update(part);
        await().atMost(Duration.ofSeconds(20))
            .until(() -> "/docs/move/chapter/leaf".equals(permalink("leaf")));
        assertThat(page("/docs/move/chapter/leaf")).contains("Leaf words");

        as("admin").delete().uri(API + "doctrees/part").exchange().expectStatus().isOk();
        await().atMost(Duration.ofSeconds(20)).until(() ->
            client.fetch(DocTree.class, "leaf").isEmpty()
                && client.fetch(Doc.class, "leaf-doc").isEmpty());
    }
}
