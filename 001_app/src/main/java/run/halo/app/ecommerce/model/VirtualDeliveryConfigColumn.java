package run.halo.app.ecommerce.model;

import run.halo.app.ecommerce.config.DefaultJsonColumn;

import tools.jackson.core.type.TypeReference;

/**
 * The delivery settings of a virtual delivery config, kept as JSON.
 */
public class VirtualDeliveryConfigColumn extends DefaultJsonColumn<VirtualDeliveryConfigData> {

    public VirtualDeliveryConfigColumn() {
        super(new TypeReference<>() {
        });
    }
}
