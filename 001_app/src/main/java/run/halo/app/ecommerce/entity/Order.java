package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.ReadOnlyProperty;
import org.springframework.data.relational.core.mapping.Table;


/**
 * An order of a customer, with its amounts and the state of its payment and fulfillment.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "orders")
public class Order {

    @Id
    private Long id;

    private String orderCode;

    private Long customerId;

    private Long salesChannelId;

    private BigDecimal totalAmount;

    private BigDecimal subtotalAmount;

    private BigDecimal discountAmount;

    private BigDecimal shippingAmount;

    private BigDecimal payableAmount;

    private BigDecimal paidAmount;

    private OrderStatus status;

    private OrderPaymentStatus paymentStatus;

    private OrderFulfillmentStatus fulfillmentStatus;

    private RefundStatus refundStatus;

    private String customerNotes;

    private OrderShippingAddress shippingAddress;

    private Instant paidAt;

    private Instant expireAt;

    /**
     * Set by the database when the order is inserted.
     */
    @ReadOnlyProperty
    private Instant createdAt;

    private Instant updatedAt;

    private Instant deletedAt;

    public enum OrderStatus {
        OPEN,
        CANCELLED,
        ARCHIVED
    }

    public enum OrderPaymentStatus {
        PENDING,
        AUTHORIZING,
        PAID,
        CANCELLED
    }

    public enum OrderFulfillmentStatus {
        PENDING,
        PARTIALLY_FULFILLED,
        FULFILLED
    }

    public enum RefundStatus {
        NONE
    }

    /**
     * Where the order is shipped to, kept as JSON.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OrderShippingAddress {

        private String firstName;

        private String lastName;

        private String contactPhone;

        private String province;

        private String city;

        private String district;

        private String streetAddress;
    }
}
