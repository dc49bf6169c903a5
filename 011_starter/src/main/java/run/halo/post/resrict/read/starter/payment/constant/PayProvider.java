/*
 * Lists the payment providers; getDesc returns each one's Chinese display name.
 */
package run.halo.post.resrict.read.starter.payment.constant;

public enum PayProvider {

    wechat,
    alipay;

    public String getDesc() {
        return this == wechat ? "微信" : "支付宝";
    }
}
