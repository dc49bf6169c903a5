/*
 * Counts page views that arrive from search engines and AI assistants, judged by the Referer host,
 * and periodically writes them to the traffic store. filter lets crawler user agents, static
 * files, non-GET requests and missing or unknown referers pass uncounted. For the rest, once the
 * downstream chain completes with a success status, it increments a per-day, per-engine, per-path
 * counter in the shared buffer. A daemon thread runs flushBuffer every five minutes, and destroy
 * stops that thread and flushes once more. flushBuffer swaps the buffer out under its lock and
 * puts the counts back if the store write fails.
 */
package run.halo.seo.tools.traffic;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.lang.NonNull;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;
import reactor.core.publisher.SignalType;

import run.halo.app.security.AdditionalWebFilter;
import run.halo.seo.tools.nitrite.NitriteDatabase;

@Slf4j
@Component
public class SearchTrafficFilter implements AdditionalWebFilter, DisposableBean {

    /**
     * Matched with find, so any of these tokens anywhere in the User-Agent, in any case, marks the
     * request as a crawler, and it is not counted.
     */
    private static final Pattern SPIDER_PATTERNS = Pattern.compile(
            "googlebot|bingbot|yandex|baiduspider|duckduckbot|slurp|sogou(?:\\s+web\\s+spider)?"
                    + "|exabot|facebookexternalhit|facebot|twitterbot|ia_archiver|gptbot|chatgpt-user",
            Pattern.CASE_INSENSITIVE
    );

    private static final List<EnginePattern> ENGINE_PATTERNS = List.of(
            new EnginePattern("gemini", Pattern.compile("gemini\\.google\\.com$")),
            new EnginePattern("google", Pattern.compile("google\\.([a-z]{2,3}\\.)?[a-z]{2,}$")),
            new EnginePattern("baidu", Pattern.compile("baidu\\.com$")),
            new EnginePattern("bing", Pattern.compile("bing\\.com$")),
            new EnginePattern("yandex", Pattern.compile("yandex\\.([a-z]{2,3}\\.)?[a-z]{2,}$")),
            new EnginePattern("sogou", Pattern.compile("sogou\\.com$")),
            new EnginePattern("duckduckgo", Pattern.compile("duckduckgo\\.com$")),
            new EnginePattern("chatgpt", Pattern.compile("chatgpt\\.com$")),
            new EnginePattern("perplexity", Pattern.compile("perplexity\\.ai$")),
            new EnginePattern("claude", Pattern.compile("claude\\.ai$")),
            new EnginePattern("doubao", Pattern.compile("doubao\\.com$")),
            new EnginePattern("kimi", Pattern.compile("kimi\\.moonshot\\.cn$"))
    );

    /**
     * Compared against the lowercased last path segment only, so "/assets/app.JS" is skipped but
     * "/docs.pdf/view" is not.
     */
    private static final String[] STATIC_EXTENSIONS = {
            ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".svg", ".ico",
            ".woff", ".woff2", ".ttf", ".eot", ".otf",
            ".webp", ".mp4", ".webm", ".pdf", ".zip", ".tar", ".gz", ".map"
    };

    /**
     * Used both as the initial delay and as the gap between the end of one flush and the start of
     * the next.
     */
    private static final long FLUSH_INTERVAL_SECONDS = 300;

    private final SearchTrafficStore searchTrafficStore;
    private final NitriteDatabase nitriteDatabase;
    /**
     * Keys are "date|engine|pagePath" and values are visit counts not yet written. Compound
     * updates hold this map's monitor so a flush cannot clear it between a lookup and an
     * increment.
     */
    private final Map<String, AtomicLong> buffer = new ConcurrentHashMap<>();
    private final ScheduledExecutorService flushScheduler;

    public SearchTrafficFilter(SearchTrafficStore searchTrafficStore,
                               NitriteDatabase nitriteDatabase) {
        this.searchTrafficStore = searchTrafficStore;
        this.nitriteDatabase = nitriteDatabase;
        // A daemon thread, so this scheduler alone does not keep the JVM alive; the last flush is
        // left to destroy.
        this.flushScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "search-traffic-flush");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, a slow store write postpones the next flush instead of queueing
        // flushes back to back.
        this.flushScheduler.scheduleWithFixedDelay(this::flushBuffer,
                FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @NonNull
    @Override
    public Mono<Void> filter(@NonNull ServerWebExchange exchange,
                             @NonNull WebFilterChain chain) {
        var userAgent = getUserAgent(exchange.getRequest());
        if (isSpiderRequest(userAgent)) {
            return chain.filter(exchange);
        }

        if (isStaticResource(exchange)) {
            return chain.filter(exchange);
        }

        if (exchange.getRequest().getMethod() != HttpMethod.GET) {
            return chain.filter(exchange);
        }

        var referer = getReferer(exchange.getRequest());
        if (StringUtils.isBlank(referer)) {
            return chain.filter(exchange);
        }

        var engine = detectEngine(referer);
        if (engine == null) {
            return chain.filter(exchange);
        }

        String detectedEngine;
        // Only referers already identified as google are split into organic and paid traffic; paid
        // markers on other engines' traffic are ignored.
        if ("google".equals(engine) && isGoogleAds(exchange)) {
            detectedEngine = "google-ads";
        } else {
            detectedEngine = engine;
        }
        // Counting waits until the response finishes. Cancelled or failed exchanges are ignored,
        // as are non-2xx statuses, while a null status still counts.
        return chain.filter(exchange).doFinally(signalType -> {
            if (signalType != SignalType.ON_COMPLETE) {
                return;
            }
            var status = exchange.getResponse().getStatusCode();
            if (status != null && !status.is2xxSuccessful()) {
                return;
            }
            // The RequestPath excludes the query string, so "/post/a?gclid=x" is counted as
            // "/post/a".
            var pagePath = exchange.getRequest().getPath().pathWithinApplication().value();
            // ISO yyyy-MM-dd date in the server's default time zone, taken when the response
            // completes rather than when the request arrived.
            var today = LocalDate.now().toString();
            // A '|' inside the path stays in the third part, because flushBuffer splits with a
            // limit of 3.
            var key = today + "|" + detectedEngine + "|" + pagePath;
            synchronized (buffer) {
                buffer.computeIfAbsent(key, k -> new AtomicLong(0)).incrementAndGet();
            }
        });
    }

    @Override
    public int getOrder() {
        // Places this filter 99 positions ahead of form login in the security filter order, where
        // lower values run earlier.
        return SecurityWebFiltersOrder.FORM_LOGIN.getOrder() - 99;
    }

    @Override
    public void destroy() {
        log.info("Flushing search traffic buffer before shutdown...");
        // Stops further scheduled flushes and waits up to five seconds for a running one before
        // interrupting it, so the final flush normally starts after it.
        flushScheduler.shutdown();
        try {
            if (!flushScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                flushScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            flushScheduler.shutdownNow();
            // Restores the interrupt flag for the caller; the final flush below still runs.
            Thread.currentThread().interrupt();
        }
        // Writes whatever was counted since the last scheduled flush.
        flushBuffer();
    }

    void flushBuffer() {
        // Unlocked fast path; a count added just after this check is picked up by the next flush.
        if (buffer.isEmpty()) {
            return;
        }

        Map<String, AtomicLong> snapshot;
        // The copy and clear hold the same lock as the increments in filter, so each increment
        // lands either in this snapshot or in the fresh buffer.
        synchronized (buffer) {
            snapshot = Map.copyOf(buffer);
            buffer.clear();
        }

        var records = new ArrayList<SearchTrafficRecord>();
        for (var entry : snapshot.entrySet()) {
            // Keys are "date|engine|pagePath"
            var parts = entry.getKey().split("\\|", 3);
            // Keys built in filter always hold two separators, so this only skips malformed keys.
            if (parts.length != 3) {
                continue;
            }
            var record = new SearchTrafficRecord();
            record.setDate(parts[0]);
            record.setEngine(parts[1]);
            record.setPagePath(parts[2]);
            // Marks these counts as coming from referer detection; impressions and avgPosition
            // stay null.
            record.setSource("referer");
            record.setVisits(entry.getValue().get());
            records.add(record);
        }

        if (!records.isEmpty()) {
            try {
                // On any exception from the write or the commit, the counts are merged back so the
                // next flush retries them, together with visits counted meanwhile for the same
                // key: 3 failed visits plus 2 new ones are retried as 5.
                searchTrafficStore.upsertAll(records);
                nitriteDatabase.commit();
                log.debug("Flushed {} search traffic records", records.size());
            } catch (Exception e) {
                log.error("Failed to flush search traffic records", e);
                synchronized (buffer) {
                    for (var record : records) {
                        var key = record.getDate() + "|" + record.getEngine() + "|"
                                + record.getPagePath();
                        buffer.merge(key, new AtomicLong(record.getVisits()),
                                (old, addend) -> {
                                    old.addAndGet(addend.get());
                                    return old;
                                });
                    }
                }
            }
        }
    }

    private boolean isSpiderRequest(String userAgent) {
        // A missing or blank User-Agent is treated as a normal visitor, not a crawler.
        if (StringUtils.isBlank(userAgent)) {
            return false;
        }
        return SPIDER_PATTERNS.matcher(userAgent).find();
    }

    private boolean isStaticResource(ServerWebExchange exchange) {
        // Lowercasing makes the extension check case-insensitive.
        var path = exchange.getRequest().getPath().value().toLowerCase();
        int lastSlash = path.lastIndexOf('/');
        var lastSegment = lastSlash >= 0 ? path.substring(lastSlash + 1) : path;
        for (var ext : STATIC_EXTENSIONS) {
            if (lastSegment.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private String detectEngine(String referer) {
        try {
            // URI.create throws on malformed referers, and the catch turns that into "no engine".
            // A referer without a scheme, like "google.com/search", parses with no host and also
            // yields null.
            var uri = URI.create(referer);
            var host = uri.getHost();
            if (StringUtils.isBlank(host)) {
                return null;
            }
            // The engine patterns are lowercase and case-sensitive.
            var lowerHost = host.toLowerCase();

            for (var pattern : ENGINE_PATTERNS) {
                if (pattern.regex.matcher(lowerHost).find()) {
                    return pattern.engine;
                }
            }
            return null;
        } catch (Exception e) {
            log.debug("Failed to parse referer: {}", referer);
            return null;
        }
    }

    private static String getUserAgent(ServerHttpRequest request) {
        return request.getHeaders().getFirst("User-Agent");
    }

    private static String getReferer(ServerHttpRequest request) {
        return request.getHeaders().getFirst("Referer");
    }

    /**
     * Any non-blank gclid means paid. Otherwise utm_source must be google in any case and
     * utm_medium a paid medium, so "?utm_source=Google&utm_medium=CPC" is ads and
     * "?utm_source=google&utm_medium=organic" is not.
     */
    boolean isGoogleAds(ServerWebExchange exchange) {
        var queryParams = exchange.getRequest().getQueryParams();
        var gclid = queryParams.getFirst("gclid");
        if (StringUtils.isNotBlank(gclid)) {
            return true;
        }
        var utmSource = queryParams.getFirst("utm_source");
        var utmMedium = queryParams.getFirst("utm_medium");
        if ("google".equalsIgnoreCase(utmSource) && isPaidMedium(utmMedium)) {
            return true;
        }
        return false;
    }

    /**
     * Exact match after lowercasing, so "PPC" passes but "cpc-brand" does not.
     */
    boolean isPaidMedium(String medium) {
        if (StringUtils.isBlank(medium)) {
            return false;
        }
        var lower = medium.toLowerCase();
        return lower.equals("cpc") || lower.equals("ppc") || lower.equals("paid");
    }

    /**
     * Pairs the label stored as the record's engine with the host pattern that selects it.
     */
    private record EnginePattern(String engine, Pattern regex) {
    }
}
