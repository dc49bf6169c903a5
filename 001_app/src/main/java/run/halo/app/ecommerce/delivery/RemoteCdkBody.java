package run.halo.app.ecommerce.delivery;

import lombok.Builder;

/**
 * What a remote CDK server is sent: the order item to deliver, its order and customer. A dry
 * run only tests the server.
 */
@Builder
public record RemoteCdkBody(
    OrderItemBody orderItem,
    OrderBody order,
    CustomerBody customer,
    boolean dryRun
) {
}
