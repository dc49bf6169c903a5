package run.halo.app.ecommerce.payment;

import lombok.Builder;

/**
 * A started WeChat Pay payment: the mini-program pay parameters or the Native QR code URL.
 */
@Builder
public record PaymentInitiateWechatPayPayload(
    WechatPayJsapiResponse jsapi,
    WechatPayNativeResponse nativePay
) {

    @Builder
    public record WechatPayJsapiResponse(
        String timeStamp,
        String nonceStr,
        String packageValue,
        String paySign,
        String signType
    ) {
    }

    @Builder
    public record WechatPayNativeResponse(String codeUrl) {
    }
}
