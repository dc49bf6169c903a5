package run.halo.app.webhook.dispatcher;

import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.webhook.entity.DeliveryStatus;
import run.halo.app.webhook.repository.WebhookDeliveryLogRepository;

/**
 * Scheduled task that retries webhook deliveries that are due for retry or stuck in PENDING.
 *
 * @see WebhookEventDispatcher
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class WebhookRetryScheduler {
    
    /**
     * PENDING deliveries older than this threshold are treated as stale and retried.
     *
     * <p>The cutoff is recomputed from {@code Instant.now()} on every poll.</p>
     */
    private static final Duration PENDING_STALE_AFTER = Duration.ofMinutes(2);
    
    private final WebhookDeliveryLogRepository deliveryLogRepository;
    
    private final WebhookEventDispatcher webhookEventDispatcher;
    
    /**
     * Scan for deliveries due for retry and stale pending deliveries, 30 seconds after
     * the previous scan finished.
     */
    @Scheduled(fixedDelay = 30000)
    public void processPendingRetries() {
        var now = Instant.now();
        this.deliveryLogRepository.findByStatusAndNextRetryAtBefore(
                DeliveryStatus.RETRYING, now)
            .mergeWith(this.deliveryLogRepository
                .findByStatusAndCreatedAtBefore(
                    DeliveryStatus.PENDING,
                    now.minus(PENDING_STALE_AFTER)))
            .flatMap(deliveryLog -> this.webhookEventDispatcher.retryDelivery(deliveryLog)
                .onErrorResume(e -> {
                    log.error("Failed to retry delivery [{}]", deliveryLog.getId(), e);
                    return Mono.empty();
                }))
            .subscribe(); // fire-and-forget: the scheduler thread does not wait for completion
    }
}
