package run.halo.app.ecommerce.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * The shipping label of a fulfillment: carrier and tracking.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "fulfillment_labels")
public class FulfillmentLabel {

    @Id
    private Long id;

    private Long fulfillmentId;

    private String carrier;

    private String trackingNumber;

    private String trackingUrl;
}
