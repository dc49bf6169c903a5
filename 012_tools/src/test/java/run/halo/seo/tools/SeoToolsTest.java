package run.halo.seo.tools;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.reactive.server.WebTestClient;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.content.Post;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.Metadata;
import run.halo.app.plugin.PluginHost;
import run.halo.app.test.TestServer;
import run.halo.seo.tools.crawl.CrawlRecordFilter;
import run.halo.seo.tools.crawl.CrawlRecordRetentionScheduler;
import run.halo.seo.tools.crawl.CrawlRecordStore;
import run.halo.seo.tools.crawl.CrawlRecordTestAccess;
import run.halo.seo.tools.extension.CrawlRecord;
import run.halo.seo.tools.nitrite.NitriteCrawlRecord;
import run.halo.seo.tools.push.PushQuotaTracker;
import run.halo.seo.tools.push.PushRecord;
import run.halo.seo.tools.push.PushRecordCleanupService;
import run.halo.seo.tools.push.PushRecordStore;
import run.halo.seo.tools.push.PushResult;
import run.halo.seo.tools.push.SearchEnginePushManager;
import run.halo.seo.tools.push.SearchEnginePushStrategy;
import run.halo.seo.tools.traffic.SearchTrafficFilter;
import run.halo.seo.tools.traffic.SearchTrafficRecord;
import run.halo.seo.tools.traffic.SearchTrafficStore;
import run.halo.seo.tools.traffic.TrafficTestAccess;

/**
 * The plugin as the server starts it: crawls and search visits seen by its filters in the
 * security chain, its console routes, the IndexNow key route, pushes and the schedules.
 */
@SpringBootTest(classes = TestServer.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureWebTestClient
class SeoToolsTest {

    static final String CONSOLE = "/apis/console.api.seo.halo.run/v1alpha1";

    @Autowired
    WebTestClient web;

    @Autowired
    ExtensionClient client;

    @Autowired
    PluginHost pluginHost;

    <T> T bean(Class<T> type) {
        return pluginHost.contexts().getFirst().getBean(type);
    }

    WebTestClient admin() {
        return web.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build();
    }

    void settings(String group, String json) {
        var configMap = client.fetch(ConfigMap.class, "seo-tools-configmap").orElseGet(() -> {
            var created = new ConfigMap();
            created.setMetadata(new Metadata());
            created.getMetadata().setName("seo-tools-configmap");
            created.setData(Map.of());
            client.create(created);
            return client.fetch(ConfigMap.class, "seo-tools-configmap").orElseThrow();
        });
        var data = new HashMap<>(configMap.getData());
        data.put(group, json);
        configMap.setData(data);
        client.update(configMap);
    }

    void visit(String path, String userAgent, String referer) {
        web.get().uri(path).headers(h -> {
            h.set(HttpHeaders.USER_AGENT, userAgent);
            if (referer != null) {
                h.set(HttpHeaders.REFERER, referer);
            }
        }).exchange();
    }

    @Test
    void botCrawlsAreRecordedExceptStaticFilesAndExcludedPaths() {
        settings("crawler", "{\"enabled\":true}");
        visit("/", "Mozilla/5.0 (compatible; bingbot/2.0)", null);
        visit("/?page=2", "Mozilla/5.0 (compatible; bingbot/2.0)", null);
        visit("/missing-page", "bingbot", null);
        visit("/app.js", "bingbot", null);
        visit("/apis/api.x/v1/y", "bingbot", null);
        visit("/", "Mozilla/5.0 Firefox", null);
        settings("crawler", "{\"enabled\":false}");
        visit("/?off", "bingbot", null);
        CrawlRecordTestAccess.flush(bean(CrawlRecordFilter.class));

        admin().get().uri(CONSOLE + "/crawl-records?fieldSelector=spiderVendor=Bing"
                + "&sort=crawledAt,asc").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(2)
            .jsonPath("$.items[0].pagePath").isEqualTo("/")
            .jsonPath("$.items[0].statusCode").isEqualTo(200)
            .jsonPath("$.items[1].userAgent").isEqualTo("Mozilla/5.0 (compatible; bingbot/2.0)");
        admin().get().uri(CONSOLE + "/crawl-records/-/supported-spider-vendor").exchange()
            .expectBody().jsonPath("$[?(@ == 'Bing')]").exists();
        admin().get().uri(CONSOLE + "/crawl-records/-/stats").exchange()
            .expectBody().jsonPath("$.vendorTotals[?(@.vendor == 'Bing')].count").isEqualTo(2);
    }

    @Test
    void searchReferralsAreCountedPerEngineForSuccessfulPages() {
        visit("/", "Mozilla/5.0", "https://www.google.com/search?q=halo");
        visit("/", "Mozilla/5.0", "https://www.google.co.uk/");
        visit("/?gclid=1", "Mozilla/5.0", "https://www.google.com/");
        visit("/", "Mozilla/5.0", "https://duckduckgo.com/");
        visit("/", "Mozilla/5.0", "https://example.com/");
        visit("/", "Googlebot", "https://www.google.com/");
        visit("/nothing-here", "Mozilla/5.0", "https://www.google.com/");
        TrafficTestAccess.flush(bean(SearchTrafficFilter.class));

        admin().get().uri(CONSOLE + "/search-traffic/-/distribution").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.engineTotals.length()").isEqualTo(3)
            .jsonPath("$.engineTotals[0].engine").isEqualTo("google")
            .jsonPath("$.engineTotals[0].count").isEqualTo(2)
            .jsonPath("$.engineTotals[?(@.engine == 'google-ads')].count").isEqualTo(1)
            .jsonPath("$.engineTotals[?(@.engine == 'duckduckgo')].count").isEqualTo(1);
        admin().get().uri(CONSOLE + "/search-traffic/-/landing-pages?engine=google").exchange()
            .expectBody().jsonPath("$[0].pagePath").isEqualTo("/")
            .jsonPath("$.length()").isEqualTo(1);
    }

    @Test
    void statsRangesAreClampedToNinetyDays() {
        var store = bean(SearchTrafficStore.class);
        for (int daysAgo : new int[] {80, 100}) {
            var record = new SearchTrafficRecord();
            record.setDate(LocalDate.now().minusDays(daysAgo).toString());
            record.setEngine("bing");
            record.setPagePath("/old-" + daysAgo);
            record.setVisits(1);
            store.upsert(record);
        }
        admin().get().uri(CONSOLE + "/search-traffic/-/landing-pages?engine=bing&from="
                + LocalDate.now().minusYears(1)).exchange()
            .expectBody().jsonPath("$[?(@.pagePath == '/old-80')]").exists()
            .jsonPath("$[?(@.pagePath == '/old-100')]").doesNotExist();
    }

    @Test
    void indexNowKeyRouteAnswersOnlyTheConfiguredKey() {
        settings("push", "{\"enabled\":false,\"indexNow\":{\"enabled\":true,\"key\":\"k123\"}}");
        web.get().uri("/k123.txt").exchange().expectStatus().isOk()
            .expectBody(String.class).isEqualTo("k123");
        web.get().uri("/k124.txt").exchange().expectStatus().isNotFound();
    }

    @Test
    void publishedPostIsPushedAndOnlyFailedPushesRetried() {
        settings("push", "{\"enabled\":true,\"indexNow\":{\"enabled\":true,\"key\":\"k123\"}}");
        admin().delete().uri(CONSOLE + "/push-records?olderThanDays=0").exchange()
            .expectStatus().isNoContent();
        var post = new Post();
        post.setMetadata(new Metadata());
        post.getMetadata().setName("pushed");
        post.setSpec(new Post.PostSpec());
        post.getSpec().setSlug("pushed");
        post.getSpec().setPublish(true);
        client.create(post);

        // No external URL is set, so the link stays relative and IndexNow is not asked.
        var store = bean(PushRecordStore.class);
        await().until(() -> !store.listAll().isEmpty());
        PushRecord failed = store.listAll().getFirst();
        assertThat(failed.getUrls()).containsExactly("/archives/pushed");
        assertThat(failed.getStatus()).isEqualTo(PushRecord.Status.FAILED);
        admin().post().uri(CONSOLE + "/push-records/" + failed.getId() + "/retry").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.searchEngine").isEqualTo("IndexNow");
        assertThat(store.count()).isEqualTo(2);

        SearchEnginePushStrategy engine = new SearchEnginePushStrategy() {
            public Mono<PushResult> push(String url) {
                return Mono.just(PushResult.success("Test", url, 202, "local", "{}", ""));
            }

            public Flux<PushResult> pushBatch(List<String> urls) {
                return Flux.empty();
            }

            public String getEngineName() {
                return "Test";
            }

            public boolean isEnabled() {
                return true;
            }
        };
        new SearchEnginePushManager(List.of(engine), store, new PushQuotaTracker())
            .push("https://site.test/a").blockLast();
        PushRecord succeeded = store.listByEngine("Test").getFirst();
        assertThat(succeeded.getHttpStatusCode()).isEqualTo(202);
        admin().post().uri(CONSOLE + "/push-records/" + succeeded.getId() + "/retry").exchange()
            .expectStatus().isBadRequest();
        admin().get().uri(CONSOLE + "/push-records?engine=Test").exchange()
            .expectBody().jsonPath("$.total").isEqualTo(1);
    }

    @Test
    void retentionKeepsRecordsByAgeThenCount() {
        var store = bean(CrawlRecordStore.class);
        store.deleteOlderThan(Instant.now().plus(1, ChronoUnit.DAYS));
        for (int minutesAgo : new int[] {3 * 24 * 60, 3, 2, 1}) {
            var record = new NitriteCrawlRecord();
            record.setId("r" + minutesAgo);
            record.setSpiderVendor("Google");
            record.setCrawledAt(Instant.now().minus(minutesAgo, ChronoUnit.MINUTES));
            store.save(record);
        }
        settings("crawler", "{\"enabled\":true}");
        bean(CrawlRecordRetentionScheduler.class).enforceRetentionPolicy();
        assertThat(store.count(null, null)).isEqualTo(4);

        settings("crawler", "{\"enabled\":true,\"retentionPolicy\":{\"retentionDuration\":\"1d\","
            + "\"retentionCount\":2}}");
        bean(CrawlRecordRetentionScheduler.class).enforceRetentionPolicy();
        assertThat(store.listPaged(1, 10, null, null, "crawledAt", true))
            .extracting(NitriteCrawlRecord::getId).containsExactly("r2", "r1");

        settings("crawler", "{\"enabled\":true,\"retentionPolicy\":{\"retentionDuration\":"
            + "\"one day\",\"retentionCount\":1}}");
        bean(CrawlRecordRetentionScheduler.class).enforceRetentionPolicy();
        assertThat(store.count(null, null)).isEqualTo(1);
    }

    @Test
    void pushRecordCleanupKeepsRecordsByAgeThenCount() {
        var store = bean(PushRecordStore.class);
        store.clearAll();
        for (int daysAgo : new int[] {5, 0, 0}) {
            var record = new PushRecord();
            record.setUrls(List.of("/p"));
            record.setStatus(PushRecord.Status.SUCCESS);
            record.setPushedAt(Instant.now().minus(daysAgo, ChronoUnit.DAYS).minusSeconds(1));
            store.save(record);
        }
        settings("push", "{\"enabled\":false,\"recordCleanup\":{\"enabled\":true,"
            + "\"retentionDays\":1,\"maxRecords\":1}}");
        bean(PushRecordCleanupService.class).cleanup();
        assertThat(store.count()).isEqualTo(1);
    }

    @Test
    void legacyCrawlRecordsMoveIntoTheStore() {
        var legacy = new CrawlRecord();
        legacy.setMetadata(new Metadata());
        legacy.getMetadata().setName("legacy-1");
        legacy.setSpec(new CrawlRecord.Spec());
        legacy.getSpec().setPagePath("/legacy");
        legacy.getSpec().setSpiderVendor("Yandex");
        legacy.getSpec().setStatusCode(200);
        client.create(legacy);
        await().until(() -> client.fetch(CrawlRecord.class, "legacy-1").isEmpty());
        assertThat(bean(CrawlRecordStore.class).listPaged(1, 10, "Yandex", null, null, false))
            .extracting(NitriteCrawlRecord::getPagePath).containsExactly("/legacy");
    }

    @Test
    void overviewChecksTheSiteItself() {
        settings("crawler", "{\"enabled\":true}");
        admin().get().uri(CONSOLE + "/plugins/seo-tools/overview").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.crawlerEnabled").isEqualTo(true)
            .jsonPath("$.httpsEnabled").isEqualTo(false)
            .jsonPath("$.sitemapEnabled").isEqualTo(false)
            .jsonPath("$.allowSearchEngineIndex").isEqualTo(true);
    }
}
