/*
 * Order filter criteria for the admin order listing, paired with a static helper that declares the
 * same filters as optional query parameters on a springdoc operation builder. The record carries a
 * keyword, customer id, username, order code and four status lists. buildParameters documents each
 * of these so the generated API description lists the filters the record accepts. The helper only
 * describes parameters and does not read or fill a record instance.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Order;

/**
 * Lombok's builder annotation is written fully qualified because the imported Builder name already
 * refers to springdoc's operation builder.
 */
@lombok.Builder
public record AdminOrderQuery(String keyword, Long customerId,
                              @Schema(description = "Username. Resolved to customerId internally.")
                              String username,
                              @Schema(description = "Order code")
                              String orderCode,
                              @Schema(description = "Order statuses")
                              List<Order.OrderStatus> statuses,
                              @Schema(description = "Payment statuses")
                              List<Order.OrderPaymentStatus> paymentStatuses,
                              @Schema(description = "Fulfillment statuses")
                              List<Order.OrderFulfillmentStatus> fulfillmentStatuses,
                              @Schema(description = "Refund statuses")
                              List<Order.RefundStatus> refundStatuses) {

    /**
     * Changes the given operation builder in place, adding eight optional query parameters in the
     * same order as the record components; it returns nothing, so the caller must keep using the
     * builder it passed in.
     */
    public static void buildParameters(Builder builder) {
        // Scalar filters use implementation with their Java type, while the four status filters
        // use implementationArray so the spec declares them as arrays of the matching Order enum
        // type.
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("keyword")
                .description("Keyword for searching orders. Only support order code currently.")
                .required(false)
                .implementation(String.class)
            )
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("customerId")
                .description("Customer ID")
                .required(false)
                .implementation(Long.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("username")
                .description("Filter orders by username. Resolved to customerId internally.")
                .required(false)
                .implementation(String.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("orderCode")
                .description("Order Code")
                .required(false)
                .implementation(String.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("statuses")
                .description("Order statuses")
                .required(false)
                .implementationArray(Order.OrderStatus.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("paymentStatuses")
                .description("Payment Status")
                .required(false)
                .implementationArray(Order.OrderPaymentStatus.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("fulfillmentStatuses")
                .description("Fulfillment Status")
                .required(false)
                .implementationArray(Order.OrderFulfillmentStatus.class))
            .parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("refundStatuses")
                .description("Refund Status")
                .required(false)
                .implementationArray(Order.RefundStatus.class));
    }

}
