/*
 * Keeps rate limiter names in a thread-safe set so that ContactFormPlugin.stop can remove those
 * limiters. getAllKeys returns the live set rather than a copy.
 */
package run.halo.contact.form;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class RateLimiterKeyRegistry {
    private final Set<String> rateLimiterKeys = ConcurrentHashMap.newKeySet();

    public void register(String key) {
        rateLimiterKeys.add(key);
    }

    public Set<String> getAllKeys() {
        return rateLimiterKeys;
    }

    public void clear() {
        rateLimiterKeys.clear();
    }
}
