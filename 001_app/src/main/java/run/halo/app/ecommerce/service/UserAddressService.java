package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.model.CheckoutContext;

/**
 * The customers' shipping addresses.
 */
public interface UserAddressService {

    /**
     * Where the checkout's order is shipped to: the address typed in (kept as a new address
     * of the customer when asked to), else the customer's chosen address; empty without either.
     */
    Mono<Order.OrderShippingAddress> resolveShippingAddress(Long customerId,
        CheckoutContext context);
}
