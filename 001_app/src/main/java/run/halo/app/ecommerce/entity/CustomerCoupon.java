package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * A coupon issued to a customer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "customer_coupons")
public class CustomerCoupon {

    @Id
    private Long id;

    private Long couponId;

    private Long customerId;

    private CustomerCouponStatus status;

    private Instant issuedAt;

    private Instant expiresAt;

    private Instant usedAt;

    private Long usedOrderId;
}
