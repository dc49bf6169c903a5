package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * One attempt to pay an order through a payment method.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "payment_sessions")
public class PaymentSession {

    @Id
    private Long id;

    private String sessionCode;

    private Long orderId;

    private Long paymentMethodId;

    private BigDecimal amount;

    private PaymentSessionStatus status;

    private String gatewayTradeNo;

    private String gatewayNotifyPayload;

    private Instant paidAt;

    private Instant expireAt;

    private Instant updatedAt;

    public enum PaymentSessionStatus {
        PENDING,
        AUTHORIZED,
        SUCCESS,
        FAILED,
        CANCELLED,
        EXPIRED
    }
}
