/*
 * Holds the strategy name and prefix used when building order codes, with fallbacks applied at
 * construction.
 */
package run.halo.app.ecommerce.config;

import lombok.Builder;

@Builder
public record OrderCodeConfig(String strategy, String prefix) {

    public static final String DEFAULT_STRATEGY = "uuid";

    public static final String DEFAULT_PREFIX = "";

    /**
     * A blank strategy such as "  " becomes "uuid", but a blank prefix is kept as given; only null
     * becomes empty.
     */
    public OrderCodeConfig {
        if (strategy == null || strategy.isBlank()) {
            strategy = DEFAULT_STRATEGY;
        }
        if (prefix == null) {
            prefix = DEFAULT_PREFIX;
        }
    }

    public static OrderCodeConfig defaultConfig() {
        return new OrderCodeConfig(DEFAULT_STRATEGY, DEFAULT_PREFIX);
    }

}
