/*
 * Exposes an in-memory Resilience4j rate limiter registry as a Spring bean. Its "default"
 * configuration grants one permit per five-second window, so a second call inside the same window
 * waits for the next refresh. A call that cannot get a permit within one minute times out.
 */
package run.halo.post.resrict.read.starter.configuration;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.internal.InMemoryRateLimiterRegistry;

import java.time.Duration;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RestrictedReadingConfiguration {
    @Bean
    RateLimiterRegistry rateLimiterRegistry() {
        return new InMemoryRateLimiterRegistry(Map.of(
                "default", RateLimiterConfig.custom()
                        .limitForPeriod(1)
                        .limitRefreshPeriod(Duration.ofSeconds(5))
                        .timeoutDuration(Duration.ofMinutes(1))
                        .build()
        ));
    }
}
