/*
 * Submits page URLs to the IndexNow service with a JSON POST carrying the site host, the
 * configured key and a URL list. Each call reads the settings from PushConfigStore, and both entry
 * points emit nothing when the engine is disabled or has no key. Single pushes send one URL; batch
 * pushes group URLs by host and send at most 1000 per request. HTTP errors and transport
 * exceptions are both turned into a PushResult, which also records the endpoint, the serialized
 * request and the response body.
 */
package run.halo.seo.tools.push;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * IndexNow API 推送策略。
 * <p>
 * 通过 HTTP POST 请求提交 URL，验证通过密钥文件完成。
 * <p>
 * API 端点：https://api.indexnow.org/IndexNow
 * <p>
 * 请求格式：
 * <pre>
 * POST https://api.indexnow.org/IndexNow
 * Content-Type: application/json
 *
 * {
 *   "host": "www.example.com",
 *   "key": "your-api-key",
 *   "urlList": ["https://www.example.com/page1", "https://www.example.com/page2"]
 * }
 * </pre>
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class IndexNowPushStrategy implements SearchEnginePushStrategy {

    /**
     * The one endpoint used for every request, and also copied into each PushResult.
     */
    private static final String INDEXNOW_API_URL = "https://api.indexnow.org/IndexNow";
    private static final String ENGINE_NAME = "IndexNow";

    /**
     * Source of the push settings; each method fetches a fresh PushConfig instead of keeping one.
     */
    private final PushConfigStore pushConfigStore;

    @Override
    public Mono<PushResult> push(String url) {
        PushConfig config = pushConfigStore.getConfig();
        PushConfig.IndexNow indexNowConfig = config.getIndexNow();

        // A disabled or unconfigured engine yields an empty Mono, so subscribers get no result at
        // all rather than a failure.
        if (!isEnabled() || indexNowConfig == null || indexNowConfig.getKey() == null) {
            log.debug("IndexNow push skipped: not enabled or not configured");
            return Mono.empty();
        }

        String key = indexNowConfig.getKey();
        String host = extractHost(url);
        // Relative URLs have no host, and malformed ones make extractHost return null; both get an
        // immediate failure result without any request being sent.
        if (host == null || host.isBlank()) {
            log.error("IndexNow push failed: cannot extract host from URL {}", url);
            return Mono.just(PushResult.failure(ENGINE_NAME, url, "Cannot extract host from URL: " + url));
        }

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("host", host);
        requestBody.put("key", key);
        // IndexNow takes a list of URLs even for one page, so the single URL is wrapped in a
        // one-element array.
        requestBody.put("urlList", new String[]{url});

        // The JSON string is only kept for the PushResult; WebClient encodes requestBody itself
        // when sending.
        String requestBodyJson = serializeRequestBody(requestBody);

        log.info("IndexNow push request: host={}, key={}, url={}", host, key, url);

        return WebClient.create()
            .post()
            .uri(URI.create(INDEXNOW_API_URL))
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(requestBody)
            .exchangeToMono(response -> {
                // The status is read before the body so both branches can report it; an empty body
                // becomes an empty string so that map still runs and a result is always emitted.
                int statusCode = response.statusCode().value();
                return response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .map(responseBody -> {
                        // Any 2xx status counts as success; other statuses become failures that
                        // keep the response body.
                        if (statusCode >= 200 && statusCode < 300) {
                            log.info("Successfully pushed to IndexNow: {}, status: {}", url, statusCode);
                            return PushResult.success(ENGINE_NAME, url, statusCode, INDEXNOW_API_URL, requestBodyJson, responseBody);
                        } else {
                            log.warn("Failed to push to IndexNow: {}, status: {}, body: {}", url, statusCode, responseBody);
                            return PushResult.failure(ENGINE_NAME, url, statusCode, INDEXNOW_API_URL, requestBodyJson, responseBody);
                        }
                    });
            })
            .onErrorResume(e -> {
                // Transport and decoding errors become a failure result carrying only the
                // exception message, so the returned Mono never ends in an error.
                log.error("Error pushing to IndexNow: {}", url, e);
                return Mono.just(PushResult.failure(ENGINE_NAME, url, e.getMessage()));
            });
    }

    @Override
    public Flux<PushResult> pushBatch(List<String> urls) {
        PushConfig config = pushConfigStore.getConfig();
        PushConfig.IndexNow indexNowConfig = config.getIndexNow();

        // This is the same check as in push; an empty Flux means no result is emitted for any URL.
        if (!isEnabled() || indexNowConfig == null || indexNowConfig.getKey() == null) {
            log.debug("IndexNow batch push skipped: not enabled or not configured");
            return Flux.empty();
        }

        String key = indexNowConfig.getKey();

        // 按主机分组 URL
        Map<String, List<String>> urlsByHost = urls.stream()
            .filter(url -> extractHost(url) != null)
            .collect(Collectors.groupingBy(this::extractHost));

        // URLs without a host are dropped before grouping and produce no result. flatMap may run
        // requests for different hosts and batches concurrently, so results arrive in completion
        // order. 2500 URLs for one host become batches of 1000, 1000 and 500, giving three
        // results.
        return Flux.fromIterable(urlsByHost.entrySet())
            .flatMap(entry -> {
                String host = entry.getKey();
                List<String> hostUrls = entry.getValue();
                // 每批最多 1000 个 URL
                return createBatches(hostUrls, 1000)
                    .flatMap(batch -> sendIndexNowBatch(host, key, batch));
            });
    }

    /**
     * Splits urls into consecutive slices of batchSize and copies each slice, so batches do not
     * depend on the source list. batchSize must be positive because i advances by it. An empty
     * list yields an empty Flux.
     */
    private Flux<List<String>> createBatches(List<String> urls, int batchSize) {
        List<List<String>> batches = new ArrayList<>();
        for (int i = 0; i < urls.size(); i += batchSize) {
            batches.add(new ArrayList<>(urls.subList(i, Math.min(i + batchSize, urls.size()))));
        }
        return Flux.fromIterable(batches);
    }

    /**
     * Works like push but for a whole batch: one request, and one PushResult covering every URL in
     * batchUrls.
     */
    private Mono<PushResult> sendIndexNowBatch(String host, String key, List<String> batchUrls) {
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("host", host);
        requestBody.put("key", key);
        requestBody.put("urlList", batchUrls.toArray(new String[0]));

        String requestBodyJson = serializeRequestBody(requestBody);

        log.info("IndexNow batch push: host={}, key={}, urls={}", host, key, batchUrls.size());

        return WebClient.create()
            .post()
            .uri(URI.create(INDEXNOW_API_URL))
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(requestBody)
            .exchangeToMono(response -> {
                int statusCode = response.statusCode().value();
                return response.bodyToMono(String.class)
                    .defaultIfEmpty("")
                    .map(responseBody -> {
                        // Uses the same 2xx rule as push, with the result listing all URLs of the
                        // batch.
                        if (statusCode >= 200 && statusCode < 300) {
                            log.info("Successfully batch pushed to IndexNow: {} urls, status: {}", batchUrls.size(), statusCode);
                            return PushResult.success(ENGINE_NAME, batchUrls, statusCode, INDEXNOW_API_URL, requestBodyJson, responseBody);
                        } else {
                            log.warn("Failed batch push to IndexNow: {} urls, status: {}, body: {}", batchUrls.size(), statusCode, responseBody);
                            return PushResult.failure(ENGINE_NAME, batchUrls, statusCode, INDEXNOW_API_URL, requestBodyJson, responseBody);
                        }
                    });
            })
            .onErrorResume(e -> {
                // Any error maps to a single failure result for the whole batch.
                log.error("Error batch pushing to IndexNow: {} urls", batchUrls.size(), e);
                return Mono.just(PushResult.failure(ENGINE_NAME, batchUrls, e.getMessage()));
            });
    }

    @Override
    public String getEngineName() {
        return ENGINE_NAME;
    }

    @Override
    public boolean isEnabled() {
        // Requires the global switch, an IndexNow section, its own switch and a non-blank key;
        // push and pushBatch depend on this check to reject a blank key.
        PushConfig config = pushConfigStore.getConfig();
        return config.isEnabled()
            && config.getIndexNow() != null
            && config.getIndexNow().isEnabled()
            && config.getIndexNow().getKey() != null
            && !config.getIndexNow().getKey().isBlank();
    }

    private String serializeRequestBody(Map<String, Object> requestBody) {
        try {
            // Uses a fresh default ObjectMapper; if serialization fails, it falls back to the
            // map's toString so the result still has a request text.
            return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(requestBody);
        } catch (Exception e) {
            return requestBody.toString();
        }
    }

    private String extractHost(String url) {
        try {
            // URI.create throws IllegalArgumentException on malformed input, which is caught and
            // turned into null, and a parsable URL with no host also gives null. pushBatch calls
            // this twice per URL, so a bad URL logs its warning twice.
            java.net.URI uri = java.net.URI.create(url);
            return uri.getHost();
        } catch (Exception e) {
            log.warn("Failed to extract host from URL: {}", url);
            return null;
        }
    }
}
