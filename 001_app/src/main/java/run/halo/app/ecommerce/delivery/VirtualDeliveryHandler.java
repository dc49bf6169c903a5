package run.halo.app.ecommerce.delivery;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.VirtualDeliveryConfig;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

/**
 * Delivers an order item of a virtual delivery type, such as CDK codes.
 */
public interface VirtualDeliveryHandler {

    boolean supports(VirtualDeliveryConfig.DeliveryType deliveryType);

    Mono<Void> deliver(OrderItem orderItem, VirtualDeliveryConfigData configData);
}
