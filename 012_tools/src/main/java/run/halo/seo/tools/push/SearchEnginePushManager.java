/*
 * Sends URLs to search engines through the SearchEnginePushStrategy beans and stores a PushRecord
 * for each result. A URL can go to every enabled engine or to one named engine, or a list of URLs
 * can go to selected engines in one batch call per engine. Every result, success or failure,
 * passes through handleResult. A strategy error is turned into a stored failure result, so callers
 * receive a result instead of an error signal.
 */
package run.halo.seo.tools.push;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@Component
@RequiredArgsConstructor
public class SearchEnginePushManager {

    /**
     * Spring injects every SearchEnginePushStrategy bean into this list, and isEnabled is checked
     * on each push rather than once at startup.
     */
    private final List<SearchEnginePushStrategy> strategies;

    private final PushRecordStore pushRecordStore;

    private final PushQuotaTracker pushQuotaTracker;

    public Flux<PushResult> push(String url) {
        List<SearchEnginePushStrategy> enabledStrategies = strategies.stream()
            .filter(SearchEnginePushStrategy::isEnabled)
            .toList();

        if (enabledStrategies.isEmpty()) {
            log.debug("No search engine push strategies enabled, skipping push for {}", url);
            return Flux.empty();
        }

        log.info("Pushing URL to {} search engines: {}", enabledStrategies.size(), url);

        // flatMap subscribes to all engines at once, so results arrive in the order they complete,
        // not in list order.
        return Flux.fromIterable(enabledStrategies)
            .flatMap(strategy -> doPush(strategy, url));
    }

    public Mono<PushResult> push(String url, String engineName) {
        // Picks the first strategy whose engine name matches and which is enabled, or returns an
        // empty Mono when none qualifies. engineName must not be null, because equals is called on
        // it.
        return strategies.stream()
            .filter(s -> engineName.equals(s.getEngineName()) && s.isEnabled())
            .findFirst()
            .map(strategy -> doPush(strategy, url))
            .orElseGet(() -> {
                log.debug("Engine {} not enabled or not found, skipping push for {}", engineName, url);
                return Mono.empty();
            });
    }

    private Mono<PushResult> doPush(SearchEnginePushStrategy strategy, String url) {
        // doOnNext stores success and failure results alike, and onErrorResume then handles
        // exceptions from the strategy by storing a failure record for this single URL.
        return strategy.push(url)
            .doOnNext(result -> handleResult(strategy, result))
            .onErrorResume(e -> {
                log.error("Exception pushing to {}: {}", strategy.getEngineName(), url, e);
                PushResult errorResult = PushResult.failure(
                    strategy.getEngineName(), url, e.getMessage());
                savePushRecord(errorResult);
                return Mono.just(errorResult);
            });
    }

    public Flux<PushResult> pushBatch(List<String> urls, List<String> engines) {
        List<SearchEnginePushStrategy> selectedStrategies = strategies.stream()
            .filter(s -> engines.contains(s.getEngineName()) && s.isEnabled())
            .toList();

        if (selectedStrategies.isEmpty()) {
            log.debug("No selected search engine strategies enabled, skipping batch push");
            return Flux.empty();
        }

        log.info("Batch pushing {} URLs to {} search engines", urls.size(), selectedStrategies.size());

        return Flux.fromIterable(selectedStrategies)
            .flatMap(strategy -> strategy.pushBatch(urls)
                .doOnNext(result -> handleResult(strategy, result))
                .onErrorResume(e -> {
                    log.error("Exception batch pushing to {}", strategy.getEngineName(), e);
                    PushResult errorResult = PushResult.failure(
                        strategy.getEngineName(), urls, e.getMessage());
                    savePushRecord(errorResult);
                    return Mono.just(errorResult);
                }));
    }

    private void handleResult(SearchEnginePushStrategy strategy, PushResult result) {
        savePushRecord(result);

        if (result.isSuccess()) {
            // Only Google successes are counted by PushQuotaTracker; other engines are not tracked
            // here.
            if ("Google".equals(strategy.getEngineName())) {
                pushQuotaTracker.recordGoogleSuccess();
            }
            log.info("Successfully pushed to {}: {}", strategy.getEngineName(), result.getUrls());
        } else {
            // Logs the error message when one is present and the response body otherwise.
            log.warn("Failed to push to {}: {}, error: {}",
                strategy.getEngineName(), result.getUrls(),
                result.getErrorMessage() != null ? result.getErrorMessage() : result.getResponseBody());
        }
    }

    private void savePushRecord(PushResult result) {
        try {
            // id and pushedAt are left unset so that save assigns a new id and the current time,
            // which makes each result a new record.
            PushRecord record = new PushRecord();
            record.setUrls(result.getUrls());
            record.setSearchEngine(result.getEngineName());
            record.setStatus(result.isSuccess() ? PushRecord.Status.SUCCESS : PushRecord.Status.FAILED);
            record.setHttpStatusCode(result.getHttpStatusCode());
            record.setRequestUrl(result.getRequestUrl());
            record.setRequestBody(result.getRequestBody());
            record.setResponseBody(result.getResponseBody());
            record.setErrorMessage(result.getErrorMessage());
            pushRecordStore.save(record);
        } catch (Exception e) {
            // A store failure, such as the RuntimeException thrown by NitritePushRecordStore.save,
            // is logged and swallowed so the push result still reaches the caller.
            log.error("Failed to save push record for {} to {}", result.getUrls(),
                result.getEngineName(), e);
        }
    }
}
