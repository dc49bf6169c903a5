/*
 * Persistent record of one discount applied to one order for one customer, stored in the
 * discount_usages table, with Lombok generating accessors, a builder and both constructors.
 */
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
 * 折扣使用记录实体，记录每次折扣的使用情况
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "discount_usages")
public class DiscountUsage {

    /**
     * Left null on a new record so the relational mapping treats the entity as new on save.
     */
    @Id
    private Long id;

    private Long discountId;

    private Long customerId;

    private Long orderId;

    private BigDecimal discountAmount;

    private Instant createdAt;
}
