package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;


/**
 * A CDK code of a product variant, in the pool or sold with an order item.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "cdks")
public class Cdk {

    @Id
    private Long id;

    private Long productVariantId;

    private String code;

    private String secret;

    private Integer capacity;

    private CdkStatus status;

    private Long orderId;

    private Long orderItemId;

    private Instant soldAt;

    private Instant expireAt;

    private String remark;

    public enum CdkStatus {
        AVAILABLE,
        SOLD
    }
}
