package run.halo.app.ecommerce.entity;

import java.time.Instant;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * The delivery of (part of) an order, with its state and retries.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "fulfillments")
public class Fulfillment {

    @Id
    private Long id;

    private Long orderId;

    private String type;

    private FulfillmentStatus status;

    private FulfillmentPayload payload;

    private String failureMessage;

    private Integer retryCount;

    private Instant nextRetryAt;

    private Instant processedAt;

    private Instant completedAt;

    private Instant updatedAt;

    public enum FulfillmentStatus {
        PENDING,
        PROCESSING,
        COMPLETED,
        FAILED
    }

    /**
     * What the fulfillment carries, kept as JSON.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FulfillmentPayload {

        private Map<String, Object> data;
    }
}
