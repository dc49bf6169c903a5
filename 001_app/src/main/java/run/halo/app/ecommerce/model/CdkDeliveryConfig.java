package run.halo.app.ecommerce.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * How CDK codes are delivered: from the pool, replenished from a URL, or fetched from a remote
 * server for each order item.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class CdkDeliveryConfig extends VirtualDeliveryConfigData {

    /**
     * Whether the generator below is used; otherwise codes come from the pool alone.
     */
    private Boolean isEnabled;

    private CdkGenerator generator;

    private ReplenishmentConfig replenishmentConfig;

    private RemoteServerConfig remoteServerConfig;

    public enum CdkGenerator {
        POOL,
        REMOTE
    }

    /**
     * Where the pool is replenished from.
     */
    public record ReplenishmentConfig(String url) {
    }

    /**
     * The remote server that hands out codes, and its token.
     */
    public record RemoteServerConfig(String url, String token) {
    }
}
