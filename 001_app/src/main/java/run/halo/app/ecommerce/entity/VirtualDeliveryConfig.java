package run.halo.app.ecommerce.entity;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.VirtualDeliveryConfigColumn;


/**
 * How a product variant is delivered virtually, such as with CDK codes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "virtual_delivery_configs")
public class VirtualDeliveryConfig {

    @Id
    private Long id;

    private Long productVariantId;

    private Boolean isEnabled;

    private DeliveryType deliveryType;

    private VirtualDeliveryConfigColumn config;

    public enum DeliveryType {
        CDK
    }
}
