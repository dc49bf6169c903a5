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
 * The use of a customer's coupon on an order.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "coupon_usages")
public class CouponUsage {

    @Id
    private Long id;

    private Long customerCouponId;

    private Long orderId;

    private BigDecimal discountAmount;

    private Instant createdAt;
}
