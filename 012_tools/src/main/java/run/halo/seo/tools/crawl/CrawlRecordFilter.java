/*
 * Records visits from known search and AI crawlers as a web filter. A request is recorded only if
 * its User-Agent matches a crawler pattern, its path has no static-file extension, it is a GET
 * outside the excluded prefixes, and the crawler setting is enabled. After the downstream chain
 * finishes, a record with timing, size and status goes onto a bounded in-memory queue instead of
 * being written per request. A daemon thread drains that queue every 30 seconds into the
 * CrawlRecordStore, and destroy performs a last drain at shutdown.
 */
package run.halo.seo.tools.crawl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.security.AdditionalWebFilter;
import run.halo.seo.tools.model.SeoSetting;
import run.halo.seo.tools.nitrite.NitriteCrawlRecord;

/**
 * A filter for capturing CrawlRecord.
 */
@Slf4j
@Component
public class CrawlRecordFilter implements AdditionalWebFilter, DisposableBean {

    /**
     * Matched with find() and case-insensitively, so a token anywhere in the User-Agent counts;
     * the matched text also selects the vendor name in getSpiderVendor.
     */
    private static final Pattern SPIDER_PATTERNS = Pattern.compile(
        "googlebot|bingbot|yandex|baiduspider|duckduckbot|slurp|"
            + "sogou(?:\\s+web\\s+spider)?|exabot|facebookexternalhit|facebot|twitterbot|"
            + "ia_archiver|gptbot|chatgpt-user",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Regexes matched against the whole request path with String.matches; each prefix entry covers
     * the bare prefix and anything under it, so /api and /api/x are excluded while /apiary is not.
     */
    static final String[] EXCLUDE_PATHS = {
        "^/apis(/.*)?$",
        "^/api(/.*)?$",
        "^/actuator(/.*)?$",
        "^/login(/.*)?$",
        "^/oauth2(/.*)?$",
        "^/logout(/.*)?$",
        "^/console(/.*)?$",
        "^/uc(/.*)?$",
        "^/upload(/.*)?$",
        "^/plugins/[^/]+/assets/.*$"
    };

    /**
     * Compared against the lowercased last path segment only, so /Theme/Main.CSS is skipped but a
     * path such as /v1.js/page is not.
     */
    static final String[] STATIC_EXTENSIONS = {
        ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".svg", ".ico",
        ".woff", ".woff2", ".ttf", ".eot", ".otf",
        ".webp", ".mp4", ".webm", ".pdf",
        ".zip", ".tar", ".gz", ".map"
    };

    /**
     * Upper bound of queued records; once reached, new records are dropped rather than blocking
     * the request thread.
     */
    private static final int MAX_BUFFER_SIZE = 2000;
    private static final long FLUSH_INTERVAL_SECONDS = 30;

    private final ServerWebExchangeMatcher pathMatcher = createPathMatcher();

    private final CrawlRecordStore crawlRecordStore;

    private final ReactiveSettingFetcher settingFetcher;

    /**
     * Shared between request threads, which offer records, and the flush thread, which drains
     * them; LinkedBlockingQueue makes both sides thread-safe.
     */
    private final BlockingQueue<NitriteCrawlRecord> buffer =
        new LinkedBlockingQueue<>(MAX_BUFFER_SIZE);

    private final ScheduledExecutorService flushScheduler;

    public CrawlRecordFilter(CrawlRecordStore crawlRecordStore,
        ReactiveSettingFetcher settingFetcher) {
        this.crawlRecordStore = crawlRecordStore;
        this.settingFetcher = settingFetcher;
        // A daemon thread so the scheduler does not keep the JVM alive; the first flush runs 30
        // seconds after construction and each later one 30 seconds after the previous one
        // finishes.
        this.flushScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "crawl-record-flush");
            t.setDaemon(true);
            return t;
        });
        this.flushScheduler.scheduleWithFixedDelay(
            this::flushBuffer, FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS
        );
    }

    @NonNull
    @Override
    public Mono<Void> filter(@NonNull ServerWebExchange exchange,
        @NonNull WebFilterChain chain) {
        // Cheap header and path checks run first so ordinary browser traffic and static files pass
        // through without a settings lookup.
        if (!isSpiderRequest(getUserAgent(exchange.getRequest()))) {
            return chain.filter(exchange);
        }

        if (shouldSkipRecordingByPath(exchange)) {
            return chain.filter(exchange);
        }

        // Taken before the settings lookup, so the recorded response time includes that lookup as
        // well as the downstream chain.
        var startTimeMs = System.currentTimeMillis();
        // A missing crawler setting counts as disabled.
        return SeoSetting.getCrawler(settingFetcher)
            .map(SeoSetting.Crawler::isEnabled)
            .defaultIfEmpty(false)
            .flatMap(enabled -> {
                if (!enabled) {
                    // Unrecordable crawler request, just skip it.
                    return chain.filter(exchange);
                }

                // Restricts recording to GET requests whose path is not in EXCLUDE_PATHS.
                return pathMatcher.matches(exchange)
                    .flatMap(result -> {
                        if (!result.isMatch()) {
                            return chain.filter(exchange);
                        }
                        // Holds the downstream error, if any, so the doFinally callback can derive
                        // the status from the exception rather than from a response status that
                        // may never have been set.
                        var error = new AtomicReference<Throwable>();
                        return chain.filter(exchange)
                            .doOnError(error::set)
                            .doFinally(signalType -> {
                                if (shouldSkipRecordingByContentType(exchange)) {
                                    return;
                                }

                                var nitriteRecord = new NitriteCrawlRecord();
                                nitriteRecord.setId(UUID.randomUUID().toString());
                                nitriteRecord.setCrawledAt(Instant.now());
                                nitriteRecord.setPagePath(exchange.getRequest()
                                    .getPath()
                                    .pathWithinApplication()
                                    .value());
                                nitriteRecord.setSpiderVendor(
                                    getSpiderVendor(getUserAgent(exchange.getRequest()))
                                );
                                nitriteRecord.setUserAgent(getUserAgent(exchange.getRequest()));
                                nitriteRecord.setResponseTimeMs(
                                    System.currentTimeMillis() - startTimeMs
                                );
                                // Taken from the Content-Length header, so a response without that
                                // header stores -1, the value Spring's HttpHeaders reports for an
                                // unknown length.
                                nitriteRecord.setContentSize(
                                    exchange.getResponse().getHeaders().getContentLength()
                                );
                                // For example, an exception annotated with
                                // @ResponseStatus(NOT_FOUND) yields 404 even though the response
                                // status was never set.
                                nitriteRecord.setStatusCode(error.get() != null
                                    ? getStatusCode(error.get())
                                    : getStatusCode(exchange));
                                // offer never blocks; a full queue drops this record and logs the
                                // page path.
                                if (!buffer.offer(nitriteRecord)) {
                                    log.warn(
                                        "Crawl record buffer full ({}), dropping record for: {}",
                                        MAX_BUFFER_SIZE,
                                        nitriteRecord.getPagePath()
                                    );
                                }
                            });
                    });
            });
    }

    /**
     * Runs on the flush thread and once more from destroy. drainTo moves everything queued at that
     * moment into one batch, and the second emptiness check covers the queue being emptied between
     * the check and the drain. If saveAll throws, the batch is offered back, and any record that
     * no longer fits because new records arrived meanwhile is counted and dropped.
     */
    void flushBuffer() {
        if (buffer.isEmpty()) {
            return;
        }
        var batch = new ArrayList<NitriteCrawlRecord>();
        buffer.drainTo(batch);
        if (batch.isEmpty()) {
            return;
        }
        try {
            crawlRecordStore.saveAll(batch);
            log.debug("Flushed {} crawl records", batch.size());
        } catch (Exception e) {
            log.error("Failed to flush {} crawl records, re-queuing", batch.size(), e);
            int dropped = 0;
            for (var record : batch) {
                if (!buffer.offer(record)) {
                    dropped++;
                }
            }
            if (dropped > 0) {
                log.warn(
                    "Dropped {} crawl records because buffer is still full after re-queue",
                    dropped
                );
            }
        }
    }

    /**
     * Check if the record should be skipped by checking the URL path. Static resource paths (CSS,
     * JS, images, fonts, etc.) are always skipped regardless of Content-Type.
     *
     * @param exchange ServerWebExchange
     * @return true if the request should be skipped
     */
    boolean shouldSkipRecordingByPath(ServerWebExchange exchange) {
        // Uses the request path without the query string; a path ending in a slash has an empty
        // last segment and is never skipped here.
        var path = exchange.getRequest().getPath().value().toLowerCase();
        var lastSlash = path.lastIndexOf('/');
        var lastSegment = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
        for (var ext : STATIC_EXTENSIONS) {
            if (lastSegment.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the record should be skipped by Content-Type. Null content-type is treated as
     * recordable.
     *
     * @param exchange ServerWebExchange
     * @return true if the request should be skipped
     */
    boolean shouldSkipRecordingByContentType(ServerWebExchange exchange) {
        // For example, text/html;charset=UTF-8 is compatible with TEXT_HTML and is recorded, while
        // application/json is skipped.
        var contentType = exchange.getResponse().getHeaders().getContentType();
        if (contentType == null) {
            return false;
        }
        return !contentType.isCompatibleWith(MediaType.TEXT_HTML)
            && !contentType.isCompatibleWith(MediaType.TEXT_PLAIN);
    }

    @Override
    public int getOrder() {
        // Lower order values run earlier, so this filter sits 100 positions ahead of the form
        // login filter in the security chain.
        return SecurityWebFiltersOrder.FORM_LOGIN.getOrder() - 100;
    }

    @Override
    public void destroy() {
        log.info("Flushing crawl record buffer before shutdown...");
        // Stops further scheduled flushes and waits up to five seconds for a running one, then
        // flushes what remains on the calling thread; after an interrupt, shutdown is forced and
        // the interrupt flag is restored.
        flushScheduler.shutdown();
        try {
            if (!flushScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                flushScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            flushScheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
        flushBuffer();
    }

    static ServerWebExchangeMatcher createPathMatcher() {
        // Returns notMatch for excluded paths so the AND matcher fails. It tests the full request
        // path, while the recorded page path is the path within the application.
        ServerWebExchangeMatcher excludeMatcher = exchange -> {
            var path = exchange.getRequest().getPath().value();
            var isExcluded = Stream.of(EXCLUDE_PATHS).anyMatch(path::matches);
            if (isExcluded) {
                return ServerWebExchangeMatcher.MatchResult.notMatch();
            }
            return ServerWebExchangeMatcher.MatchResult.match();
        };
        ServerWebExchangeMatcher allGetMatcher =
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.GET, "/**");
        return new AndServerWebExchangeMatcher(allGetMatcher, excludeMatcher);
    }

    private boolean isSpiderRequest(String userAgent) {
        if (StringUtils.isBlank(userAgent)) {
            return false;
        }
        return SPIDER_PATTERNS.matcher(userAgent).find();
    }

    private static String getUserAgent(ServerHttpRequest request) {
        return request.getHeaders().getFirst(HttpHeaders.USER_AGENT);
    }

    /**
     * Maps the first match to a display name. For example, "Mozilla/5.0 (compatible;
     * Googlebot/2.1)" gives Google, while matches without a case, such as duckduckbot or exabot,
     * come back as the lowercased match itself. Returns Unknown when nothing matches; in filter it
     * runs only after isSpiderRequest has succeeded.
     */
    static String getSpiderVendor(String userAgent) {
        var matcher = SPIDER_PATTERNS.matcher(userAgent);
        if (matcher.find()) {
            var match = matcher.group().toLowerCase();
            return switch (match) {
                case "googlebot" -> "Google";
                case "bingbot" -> "Bing";
                case "yandex" -> "Yandex";
                case "baiduspider" -> "Baidu";
                case "sogou", "sogou web spider" -> "Sogou";
                case "facebookexternalhit", "facebot" -> "Facebook";
                case "twitterbot" -> "Twitter";
                case "gptbot", "chatgpt-user" -> "OpenAI";
                default -> match;
            };
        }
        return "Unknown";
    }

    int getStatusCode(Throwable e) {
        if (e instanceof ErrorResponse er) {
            return er.getStatusCode().value();
        }
        var responseStatusAnno =
            MergedAnnotations.from(e.getClass(), MergedAnnotations.SearchStrategy.TYPE_HIERARCHY)
                .get(ResponseStatus.class);
        return responseStatusAnno.getValue("code", HttpStatus.class)
            .orElse(HttpStatus.INTERNAL_SERVER_ERROR)
            .value();
    }

    int getStatusCode(ServerWebExchange exchange) {
        var statusCode = exchange.getResponse().getStatusCode();
        // A response whose status was never set is treated as 200.
        return statusCode != null ? statusCode.value() : 200;
    }
}
