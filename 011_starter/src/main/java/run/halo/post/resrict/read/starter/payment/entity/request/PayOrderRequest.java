package run.halo.post.resrict.read.starter.payment.entity.request;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @param orderId 商户订单号
 * @param amount 订单金额
 * @param description 订单描述
 * @param expiredAt 过期时间
 */
@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PayOrderRequest {

    private String orderId;

    /**
     * Amount is an int, so it holds whole units only and can be zero or negative unless callers
     * check it.
     */
    private int amount;

    private String description;

    private Instant expiredAt;

    /**
     * Defaults to an empty string when the builder leaves it unset.
     */
    @Builder.Default
    private String returnUrl = "";

    private String userAgent;

}
