package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The settings of one kind of virtual delivery; the JSON names its kind in {@code type}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = CdkDeliveryConfig.class, name = "CDK"))
public abstract class VirtualDeliveryConfigData {
}
