/*
 * Mutable holder for one checkout: the verified items, whether shipping is needed, the pricing
 * result, and the buyer's chosen address, payment method, discount code and coupons. Lombok
 * generates accessors, a builder and both constructors.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * 结算上下文实体
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckoutContext {
    private String id;
    private List<VerifiedCheckoutItem> items; // 待结算的商品
    private Boolean isShippingRequired; // 是否需要配送
    private CalculateResult calculateResult; // 试算结果
    private @Nullable Long selectedAddressId; // 已选择地址
    private String customerNotes; // 客户备注
    private Long salesChannelId; // 下单渠道 ID
    private @Nullable Long selectedPaymentMethodId; // 已选择支付方式 ID
    private @Nullable String discountCode; // 用户选择的优惠码
    private @Nullable List<Long> customerCouponIds; // 已选择的用户优惠券 ID
    private CheckoutSource source; // 结算来源
    /**
     * These two fields are package-private rather than private, yet Lombok still generates their
     * accessors.
     */
    @Nullable
    UserAddressUpsertRequest userAddress; // 用户地址 upsert 请求
    @Nullable
    Boolean saveAsNewAddress; // 是否作为新地址
}
