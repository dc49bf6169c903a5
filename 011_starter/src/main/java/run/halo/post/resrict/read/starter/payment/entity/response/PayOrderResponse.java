package run.halo.post.resrict.read.starter.payment.entity.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 发起支付的响应.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PayOrderResponse {
    /**
     * 第三方的支付订单号.
     */
    private String orderId;

    /**
     * 二维码内容.
     */
    private String qrCode;

    /**
     * 支付 html 内容 .
     */
    private String htmlContent;

}
