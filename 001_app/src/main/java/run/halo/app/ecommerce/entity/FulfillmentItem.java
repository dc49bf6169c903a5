package run.halo.app.ecommerce.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * An order item that a fulfillment delivers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "fulfillment_items")
public class FulfillmentItem {

    @Id
    private Long id;

    private Long fulfillmentId;

    private Long orderItemId;
}
