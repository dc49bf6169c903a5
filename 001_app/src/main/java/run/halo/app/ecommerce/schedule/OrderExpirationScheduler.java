/*
 * Once a minute, asks the order service to cancel expired unpaid orders and logs how many were
 * cancelled, with a ten-second limit on each run.
 */
package run.halo.app.ecommerce.schedule;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.service.OrderService;

/**
 * Scheduler for periodically cancelling expired unpaid orders.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OrderExpirationScheduler {

    private final OrderService orderService;

    /**
     * Scheduled task to cancel expired unpaid orders.
     *
     * @return Completion signal
     */
    @Scheduled(fixedRate = 60_000) // 60 seconds = 1 minute
    public Mono<Void> cancelExpiredOrders() {
        // The deferral makes each subscription call the service anew. If the ten-second timeout
        // fires, the failure is logged and still passed on as an error through then().
        return Mono.defer(() -> {
                log.debug("Cancelling expired orders");
                return this.orderService.cancelExpiredOrders();
            }).timeout(Duration.ofSeconds(10)) // Timeout protection
            .doOnSuccess(count -> {
                log.debug("Expired orders cancelled: {}", count);
                // Logs at info level only when something was cancelled, so quiet minutes stay at
                // debug.
                if (count > 0) {
                    log.info("Cancelled {} expired orders", count);
                }
            })
            .doOnError(error -> {
                log.error("Failed to cancel expired orders", error);
            })
            .then();
    }
}
