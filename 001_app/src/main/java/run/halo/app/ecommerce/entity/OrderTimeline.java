package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * An entry of an order's timeline (see {@link OrderTimelineActions}); its metadata is kept as a
 * JSON text.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "order_timelines")
public class OrderTimeline {

    @Id
    private Long id;

    private Long orderId;

    private String action;

    private String category;

    private String fromStatus;

    private String toStatus;

    private String message;

    private String metadata;

    private String operator;

    private Instant createdAt;
}
