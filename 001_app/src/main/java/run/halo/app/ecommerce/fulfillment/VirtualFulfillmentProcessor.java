/*
 * Delivers a virtual fulfillment's items through pluggable handlers and records the outcome.
 * processFulfillment loads a PENDING or FAILED fulfillment, saves it as PROCESSING with a history
 * row, and hands it to executeFulfillment. executeFulfillment resolves each item's order item,
 * enabled delivery config and matching handler, then calls deliver. Any error along that path is
 * caught and turned into a FAILED save with a retry schedule; otherwise markCompleted saves
 * COMPLETED and publishes an event. All of this runs inside one reactive transaction, and every
 * timestamp comes from the shared clock.
 */
package run.halo.app.ecommerce.fulfillment;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalEventPublisher;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.delivery.VirtualDeliveryHandler;
import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.Fulfillment.FulfillmentStatus;
import run.halo.app.ecommerce.entity.FulfillmentHistory;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.event.FulfillmentCompletedEvent;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;
import run.halo.app.ecommerce.repository.FulfillmentHistoryRepository;
import run.halo.app.ecommerce.repository.FulfillmentItemRepository;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.VirtualDeliveryConfigRepository;
import run.halo.app.ecommerce.service.FulfillmentService;

/// Processes virtual fulfillments using [VirtualDeliveryHandler] strategies.
/// Manages status transitions and retry logic for failed deliveries.
@Service
@RequiredArgsConstructor
@Slf4j
public class VirtualFulfillmentProcessor {

    private final FulfillmentRepository fulfillmentRepository;
    private final FulfillmentItemRepository fulfillmentItemRepository;
    private final OrderItemRepository orderItemRepository;
    private final VirtualDeliveryConfigRepository virtualDeliveryConfigRepository;
    private final FulfillmentHistoryRepository fulfillmentHistoryRepository;
    /**
     * Searched in list order by findHandler, so when two handlers support the same delivery type,
     * the earlier one wins.
     */
    private final List<VirtualDeliveryHandler> deliveryHandlers;
    private final TransactionalOperator tx;
    private final TransactionalEventPublisher eventPublisher;
    private final FulfillmentService fulfillmentService;

    /**
     * Not final, so Lombok's generated constructor leaves it out and it defaults to UTC system
     * time.
     */
    private Clock clock = Clock.systemUTC();

    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Indexed by the retry count before the current failure, capped at the last entry.
     */
    private static final Duration[] RETRY_DELAYS =
        {Duration.ofMinutes(5), Duration.ofMinutes(15), Duration.ofMinutes(60)};

    /**
     * Only PENDING and FAILED pass, so a call on a fulfillment already PROCESSING or COMPLETED
     * completes empty without delivering again. The retry count is not checked here.
     */
    private static boolean isProcessable(Fulfillment fulfillment) {
        var status = fulfillment.getStatus();
        return FulfillmentStatus.PENDING.equals(status) || FulfillmentStatus.FAILED.equals(status);
    }

    /// Process a fulfillment by delivering through the matched handler.
    ///
    /// @param fulfillmentId the fulfillment ID to process
    /// @return Mono that completes when processing is done
    public Mono<Void> processFulfillment(Long fulfillmentId) {
        // An unknown ID also yields an empty Mono, so the caller sees plain completion in every
        // case.
        return fulfillmentRepository.findById(fulfillmentId)
            .filter(VirtualFulfillmentProcessor::isProcessable)
            .flatMap(fulfillment -> {
                // Captured before the status is overwritten, because the history row needs the
                // real prior status.
                FulfillmentStatus oldStatus = fulfillment.getStatus();
                fulfillment.setStatus(FulfillmentStatus.PROCESSING);
                fulfillment.setProcessedAt(clock.instant());
                fulfillment.setUpdatedAt(clock.instant());
                // Clears the message a previous failed attempt may have left.
                fulfillment.setFailureMessage(null);

                return fulfillmentRepository.save(fulfillment)
                    .delayUntil(saved -> logHistory(saved, "AUTO_ATTEMPT",
                        oldStatus.name(), FulfillmentStatus.PROCESSING.name(),
                        "Starting auto-fulfillment", "SYSTEM"));
            })
            .flatMap(this::executeFulfillment)
            .as(tx::transactional)
            .then();
    }

    private Mono<Fulfillment> executeFulfillment(Fulfillment fulfillment) {
        // Items are resolved through flatMap, so deliveries for several items can interleave
        // rather than run one after another.
        return fulfillmentItemRepository.findAllByFulfillmentId(fulfillment.getId())
            .flatMap(item -> orderItemRepository.findById(item.getOrderItemId())
                .flatMap(orderItem ->
                    virtualDeliveryConfigRepository.findByProductVariantId(
                            orderItem.getProductVariantId()
                        )
                        .filter(config -> Boolean.TRUE.equals(config.getIsEnabled()))
                        .switchIfEmpty(Mono.error(() -> new IllegalStateException(
                            "No enabled delivery config found for product variant "
                                + orderItem.getProductVariantId()
                        )))
                        .flatMap(config -> {
                            var configData = parseConfigData(config);
                            if (configData == null) {
                                return Mono.error(new IllegalStateException(
                                    "Failed to parse delivery config for variant "
                                        + orderItem.getProductVariantId()
                                ));
                            }
                            // A null handler or null config data becomes an error so that it flows
                            // into the same markFailed path as delivery errors.
                            var handler = findHandler(config.getDeliveryType());
                            if (handler == null) {
                                return Mono.error(new IllegalStateException(
                                    "No handler found for delivery type: " + config.getDeliveryType()
                                ));
                            }
                            // Only completion matters here; any emitted value is discarded by the
                            // following then().
                            return handler.deliver(orderItem, configData);
                        })
                        .then()
                )
            )
            .then(Mono.just(true))
            .onErrorResume(e -> markFailed(fulfillment, e).thenReturn(false))
            .flatMap(delivered -> delivered ? markCompleted(fulfillment) : Mono.just(fulfillment));
    }

    private Mono<Fulfillment> markCompleted(Fulfillment fulfillment) {
        fulfillment.setStatus(FulfillmentStatus.COMPLETED);
        fulfillment.setCompletedAt(clock.instant());
        fulfillment.setFailureMessage(null);
        fulfillment.setNextRetryAt(null);

        log.info("Fulfillment {} completed successfully", fulfillment.getId());

        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "DELIVERED",
                FulfillmentStatus.PROCESSING.name(), FulfillmentStatus.COMPLETED.name(),
                "Auto-fulfillment success", "SYSTEM")
                .thenReturn(saved))
            // the order's fulfillment state follows before the event, so its listeners see it
            .delayUntil(fulfillmentService::markItemsFulfilled)
            .flatMap(saved -> eventPublisher.publishEvent(source ->
                    new FulfillmentCompletedEvent(source, saved.getId())
                )
                .thenReturn(saved));
    }

    /**
     * Because executeFulfillment resumes from the error, the failure is saved and the transaction
     * commits instead of rolling back.
     */
    private Mono<Fulfillment> markFailed(Fulfillment fulfillment, Throwable t) {
        // The stack trace is logged only when debug logging is enabled; the warn or error lines
        // below carry just the message.
        if (log.isDebugEnabled()) {
            log.error("Fulfillment {} failed during processing", fulfillment.getId(), t);
        }
        var errorMessage = t.getMessage();
        fulfillment.setStatus(FulfillmentStatus.FAILED);
        fulfillment.setFailureMessage(errorMessage);

        // A null count is treated as zero, so the first failure stores 1.
        int retryCount = fulfillment.getRetryCount() == null ? 0 : fulfillment.getRetryCount();
        fulfillment.setRetryCount(retryCount + 1);

        // Example: on the first failure the stored count goes 0→1, 1<3, and index 0 sets the next
        // retry 5 minutes out. On the second failure it goes 1→2 with a 15-minute delay. On the
        // third it reaches 3, so no new retry time is set.
        if (fulfillment.getRetryCount() < MAX_RETRY_COUNT) {
            int delayIndex = Math.min(retryCount, RETRY_DELAYS.length - 1);
            fulfillment.setNextRetryAt(clock.instant().plus(RETRY_DELAYS[delayIndex]));
            log.warn("Fulfillment {} failed (retry {}/{}), next retry at {}: {}",
                fulfillment.getId(), fulfillment.getRetryCount(),
                MAX_RETRY_COUNT, fulfillment.getNextRetryAt(), errorMessage);
        } else {
            log.error("Fulfillment {} failed permanently after {} retries: {}",
                fulfillment.getId(), MAX_RETRY_COUNT, errorMessage);
        }

        // The history row always records PROCESSING as the prior status, since this is reached
        // only after processFulfillment set it.
        return fulfillmentRepository.save(fulfillment)
            .flatMap(saved -> logHistory(saved, "FAILED", FulfillmentStatus.PROCESSING.name(),
                FulfillmentStatus.FAILED.name(), errorMessage, "SYSTEM")
                .thenReturn(saved));
    }

    /**
     * Every row is stamped with the shared clock and tied to the fulfillment by its ID.
     */
    private Mono<Void> logHistory(Fulfillment fulfillment, String action,
                                  String statusBefore, String statusAfter,
                                  String message, String operator) {
        return fulfillmentHistoryRepository.save(FulfillmentHistory.builder()
            .fulfillmentId(fulfillment.getId())
            .action(action)
            .statusBefore(statusBefore)
            .statusAfter(statusAfter)
            .message(message)
            .operator(operator)
            .createdAt(clock.instant())
            .build()
        ).then();
    }

    private @Nullable VirtualDeliveryHandler findHandler(
            VirtualDeliveryConfig.DeliveryType deliveryType) {
        // Returns null rather than throwing so the caller can build an error that names the
        // delivery type.
        return deliveryHandlers.stream()
            .filter(h -> h.supports(deliveryType))
            .findFirst()
            .orElse(null);
    }

    /**
     * May return null, and executeFulfillment treats that as a failed delivery.
     */
    private @Nullable VirtualDeliveryConfigData parseConfigData(VirtualDeliveryConfig config) {
        return config.getConfig().getData();
    }
}
