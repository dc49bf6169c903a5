/*
 * Answers one console request with an SEO summary of the site. It probes the site's public URL for
 * HTTPS, sitemap.xml, robots.txt and the index page's meta tags, and reads plugin settings to see
 * which features are on. handlerFunction starts five checks, and each writes its part into one
 * shared Overview builder through doOnNext. The Overview is built only after Mono.when sees every
 * check complete. Most checks turn failures or empty results into default values, so one failed
 * probe does not usually fail the summary.
 */
package run.halo.seo.tools.endpoint;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.seo.tools.model.Overview;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.push.PushConfigStore;
import run.halo.seo.tools.utils.WebClientUtils;

@Component
@AllArgsConstructor
public class OverviewEndpoint {

    private final ExternalUrlSupplier externalUrlSupplier;
    private final PushConfigStore pushConfigStore;
    private final ReactiveSettingFetcher settingFetcher;

    /**
     * Registered as a plain bean rather than through CustomEndpoint, so the route carries the full
     * /apis path with group and version written out.
     */
    @Bean
    RouterFunction<ServerResponse> overviewRouterFunction() {
        return RouterFunctions.route()
            .GET("/apis/console.api.seo.halo.run/v1alpha1/plugins/seo-tools/overview",
                this::handlerFunction)
            .build();
    }

    Mono<ServerResponse> handlerFunction(ServerRequest request) {
        // Mono.defer creates a fresh builder for every subscription, so concurrent requests never
        // write into the same builder.
        return Mono.defer(() -> {
                var builder = Overview.builder();
                // Check the HTTPS
                var httpsMono = checkHttpsEnabled(request)
                    .doOnNext(builder::httpsEnabled);

                // Check sitemap
                var sitemapMono = checkSitemapExists(request)
                    .doOnNext(builder::sitemapEnabled);

                // Check robots.txt
                var checkRobotsMono = checkRobotsExists(request)
                    .doOnNext(result -> {
                        builder.robotsEnabled(result.exists());
                        builder.crawlable(result.crawlable());
                    });

                // Check meta for index (description + noindex)
                var checkMetaMono = checkMetaForIndexPage(request)
                    .doOnNext(result -> {
                        builder.hasDescription(result.hasDescription());
                        builder.hasNoIndexMeta(result.hasRobotsNoIndex());
                    });

                // Fetch feature enablement states
                var featuresMono = fetchFeatureStates()
                    .doOnNext(features -> {
                        builder.pushEnabled(features.pushEnabled());
                        builder.crawlerEnabled(features.crawlerEnabled());
                        builder.searchVerificationConfigured(features.searchVerificationConfigured());
                        builder.structuredDataEnabled(features.structuredDataEnabled());
                        builder.socialMediaConfigured(features.socialMediaConfigured());
                        builder.canonicalLinkEnabled(features.canonicalLinkEnabled());
                        builder.redirectionCount(features.redirectionCount());
                    });

                // Mono.when waits only for completion and discards values, so results reach the
                // Overview solely through the doOnNext side effects. A check that completes empty
                // leaves its builder fields at their defaults. An error from any check fails the
                // whole response.
                return Mono.when(httpsMono, sitemapMono, checkRobotsMono,
                        checkMetaMono, featuresMono)
                    .then(Mono.fromSupplier(builder::build));
            })
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * Each setting-based source maps an empty result or an error to false or 0, and the push flag
     * maps an error to false. A broken setting therefore shows as disabled instead of failing the
     * zip.
     */
    private Mono<FeatureStates> fetchFeatureStates() {
        var pushEnabled = Mono.fromCallable(() ->
            pushConfigStore.getConfig().isEnabled()
        ).onErrorReturn(false);

        var crawlerEnabled = SeoSetting.getCrawler(settingFetcher)
            .map(SeoSetting.Crawler::isEnabled)
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        // Counts as configured only when enabled is exactly Boolean.TRUE (null is off), the items
        // map is non-empty, and at least one value is non-blank. For example, enabled with only
        // blank values gives false.
        var searchVerificationConfigured = SeoSetting.getSearchEngineVerification(settingFetcher)
            .map(v -> Boolean.TRUE.equals(v.getEnabled())
                && v.getItems() != null && !v.getItems().isEmpty()
                && v.getItems().values().stream().anyMatch(StringUtils::isNotBlank))
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        var structuredDataEnabled = SeoSetting.getStructuredData(settingFetcher)
            .map(SeoSetting.StructuredDataSetting::isEnabled)
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        var socialMediaConfigured = SeoSetting.getSocialMedia(settingFetcher)
            .map(s -> {
                var og = s.getOpenGraph();
                var tw = s.getTwitterCard();
                var wx = s.getWechatShare();
                return (og != null && og.isEnabled())
                    || (tw != null && tw.isEnabled())
                    || (wx != null && wx.isEnabled());
            })
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        var canonicalLinkEnabled = SeoSetting.getCanonicalLink(settingFetcher)
            .map(SeoSetting.CanonicalLink::isEnabled)
            .defaultIfEmpty(false)
            .onErrorReturn(false);

        // Items are counted only while the feature is enabled. Enabled false, enabled null or null
        // items all give 0, so 5 items with enabled false still report 0.
        var redirectionCount = SeoSetting.getRedirection(settingFetcher)
            .map(r -> {
                if (!Boolean.TRUE.equals(r.getEnabled()) || r.getItems() == null) {
                    return 0;
                }
                return r.getItems().size();
            })
            .defaultIfEmpty(0)
            .onErrorReturn(0);

        // The zip order T1 to T7 must match the FeatureStates constructor order. Swapping two
        // arguments of the same type would silently swap their flags.
        return Mono.zip(pushEnabled, crawlerEnabled, searchVerificationConfigured,
                structuredDataEnabled, socialMediaConfigured, canonicalLinkEnabled,
                redirectionCount)
            .map(t -> new FeatureStates(
                t.getT1(), t.getT2(), t.getT3(), t.getT4(),
                t.getT5(), t.getT6(), t.getT7()));
    }

    Mono<Boolean> checkHttpsEnabled(ServerRequest request) {
        var url = externalUrlSupplier.getURL(request.exchange().getRequest());
        return Mono.fromCallable(() -> "https".equalsIgnoreCase(url.getProtocol()));
    }

    /**
     * Fetches the index page and inspects its meta tags. A null response or body completes empty
     * and ends as (false, false). A non-2xx status becomes a ResponseStatusException raised after
     * onErrorResume, so it fails the overview.
     */
    Mono<CheckMetaResult> checkMetaForIndexPage(ServerRequest request) {
        var url = externalUrlSupplier.getURL(request.exchange().getRequest());
        return WebClientUtils.getDataBuffer(toUri(url))
            .onErrorResume(WebClientUtils.errorResumeFunction(url.toString()))
            .flatMap(response -> {
                if (response == null || response.getBody() == null) {
                    return Mono.empty();
                }
                if (!response.getStatusCode().is2xxSuccessful()) {
                    return Mono.error(new ResponseStatusException(
                        response.getStatusCode(), "Failed to fetch index page"));
                }
                return Mono.fromCallable(() -> {
                        var content = response.getBody();
                        // The body is read as a blocking InputStream with a demand of 1, which is
                        // why the callable runs on boundedElastic. A null charset lets Jsoup
                        // detect the encoding, and url serves as the base for relative links.
                        try (var is = DataBufferUtils.subscriberInputStream(content, 1)) {
                            var document = Jsoup.parse(is, null, url.toString());
                            var metaDescription = document.select("meta[name=description]");
                            // Elements.attr reads the first matching tag that has a content
                            // attribute, so a description that is only whitespace counts as
                            // missing.
                            var hasDescription = !metaDescription.isEmpty()
                                && StringUtils.isNotBlank(metaDescription.attr("content"));
                            var metaRobots = document.select("meta[name=robots]");
                            // Matched ignoring case anywhere in the content, so "NOINDEX, follow"
                            // is true.
                            var hasRobotsNoIndex = !metaRobots.isEmpty()
                                && StringUtils.containsIgnoreCase(metaRobots.attr("content"),
                                "noindex");
                            return new CheckMetaResult(hasDescription, hasRobotsNoIndex);
                        }
                    })
                    .subscribeOn(Schedulers.boundedElastic());
            })
            .defaultIfEmpty(new CheckMetaResult(false, false));
    }

    /**
     * The wrapping exception is thrown while checkMetaForIndexPage builds its Mono, inside
     * handlerFunction's Mono.defer, so it arrives as an error signal.
     */
    URI toUri(URL url) {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    Mono<Boolean> checkSitemapExists(ServerRequest request) {
        // Only the status code is checked and the body is not read. Any request error reports
        // false.
        var url = externalUrlSupplier.getURL(request.exchange().getRequest()) + "/sitemap.xml";
        return WebClientUtils.webClient()
            .get()
            .uri(url)
            .exchangeToMono(response -> Mono.just(response.statusCode().is2xxSuccessful()))
            .onErrorResume(e -> Mono.just(false))
            .defaultIfEmpty(false);
    }

    Mono<CheckRobotsResult> checkRobotsExists(ServerRequest request) {
        var url = externalUrlSupplier.getURL(request.exchange().getRequest()) + "/robots.txt";
        return WebClientUtils.webClient()
            .get()
            .uri(url)
            .exchangeToMono(response -> {
                // A non-2xx robots.txt gives (false, true), meaning crawlable, while a request
                // error gives (false, false). An empty 2xx body is parsed as empty text and so
                // counts as crawlable.
                if (!response.statusCode().is2xxSuccessful()) {
                    return Mono.just(new CheckRobotsResult(false, true));
                }
                return response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .map(body -> new CheckRobotsResult(true, isCrawlable(body)));
            })
            .onErrorResume(e -> Mono.just(new CheckRobotsResult(false, false)))
            .defaultIfEmpty(new CheckRobotsResult(false, true));
    }

    /**
     * Check whether the robots.txt content means the site is crawlable. Returns false if "User-agent:
     * *" block contains "Disallow: /".
     */
    private static boolean isCrawlable(String body) {
        // Skips blank lines and # comments, and tracks whether the current group is the * group.
        // Each User-agent line replaces the flag, so "User-agent: *" followed by "User-agent:
        // Googlebot" turns it off. Only a Disallow path exactly equal to / blocks, so "Disallow:
        // /admin" stays crawlable.
        boolean inGlobalBlock = false;
        try (var scanner = new Scanner(body)) {
            while (scanner.hasNextLine()) {
                var line = StringUtils.trim(scanner.nextLine());
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }
                var lower = line.toLowerCase();
                if (lower.startsWith(USER_AGENT_DIRECTIVE)) {
                    var agent = StringUtils.trim(lower.substring(USER_AGENT_DIRECTIVE.length()));
                    inGlobalBlock = "*".equals(agent);
                    continue;
                }
                if (inGlobalBlock && lower.startsWith(DISALLOW_DIRECTIVE)) {
                    // The path is cut from the original-case line using the directive's length,
                    // which assumes lowercasing kept the length unchanged.
                    var path = StringUtils.trim(line.substring(DISALLOW_DIRECTIVE.length()));
                    if ("/".equals(path)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Lowercase because both are matched against the lowercased line.
     */
    private static final String USER_AGENT_DIRECTIVE = "user-agent:";
    private static final String DISALLOW_DIRECTIVE = "disallow:";

    record CheckRobotsResult(boolean exists, boolean crawlable) {
    }

    record CheckMetaResult(boolean hasDescription, boolean hasRobotsNoIndex) {
    }

    record FeatureStates(
        boolean pushEnabled,
        boolean crawlerEnabled,
        boolean searchVerificationConfigured,
        boolean structuredDataEnabled,
        boolean socialMediaConfigured,
        boolean canonicalLinkEnabled,
        int redirectionCount
    ) {
    }
}
