/*
 * Runs fulfillment work from an in-memory queue and periodically feeds failed fulfillments back
 * into it. When the bean is initialized, a long-lived subscription pulls ids from the queue and
 * hands each one to the processor; at shutdown that subscription is disposed. Separately, a
 * 30-second fixed-delay scan asks the service for fulfillments still eligible for retry and
 * enqueues them, so they reach the processor through the same consumer.
 */
package run.halo.app.ecommerce.schedule;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.fulfillment.FulfillmentQueue;
import run.halo.app.ecommerce.fulfillment.VirtualFulfillmentProcessor;
import run.halo.app.ecommerce.service.FulfillmentService;

/**
 * Consumer for the in-memory fulfillment queue and fallback scanner for retryable fulfillments.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class VirtualFulfillmentScheduler implements InitializingBean, DisposableBean {

    /**
     * Passed to the service as the retry ceiling for the scan.
     */
    private static final int MAX_RETRY_COUNT = 3;

    private final FulfillmentQueue fulfillmentQueue;
    private final VirtualFulfillmentProcessor processor;
    private final FulfillmentService fulfillmentService;

    /**
     * Handle of the consumer stream, set in afterPropertiesSet and used by destroy to stop it.
     */
    private Disposable queueSubscription;

    /**
     * Scan for retryable fulfillments every 30 seconds and re-enqueue them.
     * This serves as a fallback for failed fulfillments that should be retried.
     */
    @Scheduled(fixedDelay = 30000)
    Mono<Void> retryFailedFulfillments() {
        return Mono.defer(() -> {
            // The ten-second timeout covers the whole scan, so ids already enqueued stay queued
            // even if the scan times out; the error is then logged.
            return fulfillmentService.findRetryableFulfillments(MAX_RETRY_COUNT)
                .doOnNext(fulfillmentId -> {
                    log.info("Re-enqueuing failed fulfillment {} for retry", fulfillmentId);
                    fulfillmentQueue.enqueue(fulfillmentId);
                })
                .timeout(Duration.ofSeconds(10))
                .then();
        })
            .doOnError(error -> log.error("Error scanning retryable fulfillments", error));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // onErrorComplete turns a failed fulfillment into an empty result. Without it, one error
        // inside flatMap would end the whole stream and no further ids would be consumed. Ids are
        // processed concurrently.
        queueSubscription = fulfillmentQueue.createProcessor()
            .flatMap(fulfillmentId ->
                processor.processFulfillment(fulfillmentId)
                    .doOnError(e -> log.error("Unexpected error processing fulfillment {}",
                        fulfillmentId, e))
                    .onErrorComplete()
            )
            .subscribe();

        log.info("Fulfillment queue consumer started");
    }

    @Override
    public void destroy() throws Exception {
        // Makes destroy do nothing when no subscription was made or the stream has already ended.
        if (queueSubscription != null && !queueSubscription.isDisposed()) {
            queueSubscription.dispose();
            log.info("Fulfillment queue consumer stopped");
        }
    }
}
