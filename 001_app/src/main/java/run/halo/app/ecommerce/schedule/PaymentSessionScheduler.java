/*
 * Once a minute, asks the payment session service to remove expired sessions and logs how many
 * were cleaned, with each run limited to ten seconds.
 */
package run.halo.app.ecommerce.schedule;

import java.time.Duration;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.service.PaymentSessionService;

/**
 * Scheduler for periodically cleaning up expired payment sessions.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class PaymentSessionScheduler {

    private final PaymentSessionService paymentSessionService;

    /**
     * Scheduled task to clean expired payment sessions.
     *
     * @return Completion signal
     */
    @Scheduled(fixedRate = 60_000) // 60 seconds = 1 minute
    public Mono<Void> cleanExpiredSessions() {
        // Deferred so every scheduled subscription calls the service afresh. A timeout or service
        // error is logged by doOnError and is still passed on as an error through then().
        return Mono.defer(() -> {
                log.debug("Cleaning expired sessions");
                return this.paymentSessionService.cleanExpiredSessions();
            }).timeout(Duration.ofSeconds(10)) // Timeout protection
            .doOnSuccess(count -> {
                log.debug("Expired sessions cleaned: {}", count);
                // Logs at info level only for runs that removed at least one session.
                if (count > 0) {
                    log.info("Cleaned {} expired payment sessions", count);
                }
            })
            .doOnError(error -> {
                log.error("Failed to clean expired payment sessions", error);
            })
            .then();
    }
}
