package run.halo.app.ecommerce.service;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Size;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.model.OrderCreateResponse;
import run.halo.app.ecommerce.model.OrderResponse;

public interface OrderService {

    /**
     * Create a new order.
     *
     * @param customerId the customer ID
     * @param context the checkout context containing all required information
     * @return the created order response
     */
    Mono<OrderCreateResponse> createOrder(Long customerId, CheckoutContext context);

    /**
     * Get an order by its code for a specific customer.
     *
     * @param customerId the customer ID
     * @param orderCode the order code
     * @return the order response
     */
    Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode);

    /**
     * Page orders by customer ID.
     *
     * @param customerId the customer ID
     * @param query the order query parameters
     * @param pageable the pageable parameters
     * @return a page of order responses
     */
    Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId,
            OrderUcQuery query, Pageable pageable);

    /**
     * Mark an order as received by the customer.
     *
     * @param customerId the customer ID
     * @param orderCode the order code
     * @return a Mono that completes when done
     */
    Mono<Void> markOrderAsReceived(Long customerId, String orderCode);

    /**
     * Cancel an order of the customer.
     *
     * @param customerId the customer ID
     * @param orderCode the order code
     * @return a Mono that completes when done
     */
    Mono<Void> cancelOrder(Long customerId, String orderCode);

    Mono<Void> refreshFulfillmentStatus(Order order);

    record OrderUcQuery(
            @Size(max = 100) String keyword,
            List<Order.OrderPaymentStatus> paymentStatuses,
            List<Order.OrderFulfillmentStatus> fulfillmentStatuses,
            List<Order.OrderStatus> statuses
    ) {
        public static void buildParameters(Builder builder) {
            builder.parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("keyword")
                    .in(ParameterIn.QUERY)
                    .description("The keyword to search orders. Can be order code or product name.")
                    .implementation(String.class)
            ).parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("paymentStatuses")
                    .in(ParameterIn.QUERY)
                    .description("The payment statuses to filter orders.")
                    .implementationArray(Order.OrderPaymentStatus.class)
            ).parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("fulfillmentStatuses")
                    .in(ParameterIn.QUERY)
                    .description("The fulfillment statuses to filter orders.")
                    .implementationArray(Order.OrderFulfillmentStatus.class)
            ).parameter(org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                    .name("statuses")
                    .in(ParameterIn.QUERY)
                    .description("The order statuses to filter orders.")
                    .implementationArray(Order.OrderStatus.class)
            );
        }
    }

    /**
     * Cancel all expired orders.
     *
     * @return a Mono that emits the count of orders cancelled
     */
    Mono<Long> cancelExpiredOrders();

}
