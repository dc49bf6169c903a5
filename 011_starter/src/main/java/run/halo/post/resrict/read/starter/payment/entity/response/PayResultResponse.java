/*
 * Carries the result of a payment query and turns Alipay status strings and WeChat Pay trade
 * states into one shared status enum, which isSuccess then reads to decide whether the order is
 * paid.
 */
package run.halo.post.resrict.read.starter.payment.entity.response;

import com.wechat.pay.java.service.payments.model.Transaction;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 支付查询结果.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PayResultResponse {
    /**
     * 支付应用 ID.
     */
    private String appId;
    /**
     * 支付订单号(商户订单号).
     */
    private String outTradeNo;
    /**
     * 交易流水号.
     */
    private String transactionId;

    /**
     * 买家ID.
     */
    private String buyerId;

    /**
     * 订单状态.
     */
    private PayStatusEnum status;

    /**
     * 订单总金额.
     */
    private int amount;

    /**
     * 实际支付金额.
     */
    private int payAmount;

    /**
     * 标价币种.
     */
    private String currency;

    /**
     * 订单标题.
     */
    private String subject;

    /**
     * 支付完成时间.
     */
    private Instant successInstant;

    /**
     * 支付状态: REFUND 退款.
     * WAIT 待支付
     * CLOSED 交易关闭
     * SUCCESS 支付成功
     * FINISHED 交易结束
     */
    public enum PayStatusEnum {
        REFUND,
        WAIT,
        CLOSED,
        SUCCESS,
        FINISHED;


        /**
         * Unlisted Alipay statuses, including unknown ones, fall to FINISHED; a null status
         * throws, as a String switch does on null.
         */
        public static PayStatusEnum ofAlipayStatus(String status) {
            return switch (status) {
                case "WAIT_BUYER_PAY" -> WAIT;
                case "TRADE_CLOSED" -> CLOSED;
                case "TRADE_SUCCESS" -> SUCCESS;
                default -> FINISHED;
            };
        }

        /**
         * Matches by constant name ignoring case, so a WeChat state named SUCCESS maps to SUCCESS;
         * any state with no same-named constant here falls back to WAIT.
         */
        public static PayStatusEnum ofWeixinPayStatus(Transaction.TradeStateEnum stateEnum) {
            for (PayStatusEnum value : values()) {
                if (value.name().equalsIgnoreCase(stateEnum.name())) {
                    return value;
                }
            }
            return WAIT;
        }
    }

    /**
     * FINISHED counts as paid alongside SUCCESS; a null status gives false.
     */
    public boolean isSuccess() {
        return PayStatusEnum.SUCCESS.equals(status) || PayStatusEnum.FINISHED.equals(status);
    }
}
