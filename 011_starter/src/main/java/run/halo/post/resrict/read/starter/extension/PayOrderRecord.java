/*
 * Stores one pay order as a Halo extension in group post.restrict.halo.run, version v1alpha1. The
 * spec says who owes what for which object and gives the order's state. The paymentInfo part holds
 * the merchant order number, pay time and provider.
 */
package run.halo.post.resrict.read.starter.extension;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;

@Data
@GVK(kind = PayOrderRecord.KIND, group = "post.restrict.halo.run", plural = "payorderrecords",
        singular = "payorderrecord", version = "v1alpha1")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayOrderRecord extends AbstractExtension {
    public static final String KIND = "PayOrderRecord";

    private Spec spec;

    /**
     * This is created up front, unlike spec, so a new record starts with a non-null paymentInfo.
     */
    private PaymentInfo paymentInfo = new PaymentInfo();

    @Data
    public static class Spec {
        private String kind = "Post";
        //用户wxid
        private String owner;

        //订单所属实体id 如Post
        private String objId;

        private int amount;

        //订单状态，待支付/已支付/取消
        private Status status;

        private Instant expiredAt;

        //Post permalink
        private String permalink;
    }

    @Data
    public static class PaymentInfo {
        //商户订单号
        private String oid;

        //支付时间
        private Instant payInstant;

        //支付方式
        private PayProvider provider;
    }

    public enum Status {
        pending, paid, canceled,
    }
}
