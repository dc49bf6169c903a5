package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * A step in the life of a fulfillment.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "fulfillment_histories")
public class FulfillmentHistory {

    @Id
    private Long id;

    private Long fulfillmentId;

    private String action;

    private String statusBefore;

    private String statusAfter;

    private String message;

    private String operator;

    private Instant createdAt;
}
