/*
 * Pushes a post's public URL to search engines when a post is published. The listener checks the
 * push config, fetches the post and resolves its permalink into a full URL. It drops a repeat of
 * the same URL within 30 seconds and then hands the URL to SearchEnginePushManager. The reactive
 * chain is subscribed on the bounded elastic scheduler, so the listener returns without waiting
 * for the push.
 */
package run.halo.seo.tools.push;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.content.Post;
import run.halo.app.event.post.PostPublishedEvent;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalLinkProcessor;

@Slf4j
@Component
@RequiredArgsConstructor
public class PostEventPushHandler {

    private final ReactiveExtensionClient client;

    private final ExternalLinkProcessor externalLinkProcessor;

    private final SearchEnginePushManager pushManager;

    private final PushConfigStore pushConfigStore;

    private static final Duration DEDUP_WINDOW = Duration.ofSeconds(30);

    /**
     * Holds the last push time for each full URL and is shared across events; the concurrent map
     * lets overlapping events read and write it.
     */
    private final ConcurrentHashMap<String, Instant> recentPushes = new ConcurrentHashMap<>();

    @EventListener
    public void onPostPublished(PostPublishedEvent event) {
        PushConfig config = pushConfigStore.getConfig();
        if (!config.isEnabled()) {
            log.debug("Search engine push is disabled, skipping post {}", event.getName());
            return;
        }

        client.fetch(Post.class, event.getName())
            .flatMap(post -> {
                String permalink = post.getStatusOrDefault().getPermalink();
                if (permalink == null || permalink.isBlank()) {
                    log.warn("Post {} has no permalink, skipping push", event.getName());
                    return Mono.empty();
                }
                // Duplicate checks are keyed on this resolved URL, so every event for the same
                // link shares one entry.
                String fullUrl = externalLinkProcessor.processLink(permalink);

                // Duplicate push protection
                Instant now = Instant.now();
                Instant lastPush = recentPushes.get(fullUrl);
                // Example: a URL pushed at time t is skipped again at t+10s, because 10 s is less
                // than 30 s. At t+30s the gap equals the window, compareTo returns 0, and the push
                // goes ahead.
                if (lastPush != null && Duration.between(lastPush, now).compareTo(DEDUP_WINDOW) < 0) {
                    log.debug("URL {} was recently pushed, skipping duplicate", fullUrl);
                    return Mono.empty();
                }
                recentPushes.put(fullUrl, now);
                // Clean up old entries periodically
                if (recentPushes.size() > 1000) {
                    recentPushes.entrySet().removeIf(
                        entry -> Duration.between(entry.getValue(), now)
                            .compareTo(DEDUP_WINDOW) >= 0);
                }

                log.info("Pushing post {} ({}) to search engines", event.getName(), fullUrl);
                // collectList gathers one result per engine, and an empty list means no engine was
                // enabled. If the post fetch is empty or the URL is skipped, neither subscribe
                // callback runs.
                return pushManager.push(fullUrl).collectList();
            })
            .subscribeOn(Schedulers.boundedElastic())
            .subscribe(
                results -> log.info("Push completed for post {}, results: {}",
                    event.getName(), results.size()),
                error -> log.error("Failed to push post {}", event.getName(), error)
            );
    }
}
