package run.halo.app.infra;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import java.time.Duration;
import java.util.Map;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Platform stand-in: the rate limiters, by configuration name. A limiter that has no permit
 * left refuses at once.
 */
@Configuration
public class RateLimiterConfiguration {

    @Bean
    RateLimiterRegistry rateLimiterRegistry() {
        return RateLimiterRegistry.of(Map.of(
            "send-phone-verification-code", limit(1, Duration.ofMinutes(1)),
            "verify-phone", limit(5, Duration.ofMinutes(1))));
    }

    private static RateLimiterConfig limit(int permits, Duration period) {
        return RateLimiterConfig.custom()
            .limitForPeriod(permits)
            .limitRefreshPeriod(period)
            .timeoutDuration(Duration.ZERO)
            .build();
    }
}
