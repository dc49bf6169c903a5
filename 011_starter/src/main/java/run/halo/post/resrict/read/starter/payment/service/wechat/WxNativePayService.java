/*
 * Calls the WeChat Pay Java SDK for Native (QR code) payment. Each method builds its own
 * RSAAutoCertificateConfig from the merchant id, private key, serial number and API v3 key.
 * createPayOrder and queryPayResult wrap that config in a NativePayService, while payNotify wraps
 * it in a NotificationParser. Query results and notifications are mapped to PayResultResponse the
 * same way, with toInstant parsing the success time. Apart from toInstant, nothing here catches
 * exceptions, so SDK errors reach the caller.
 */
package run.halo.post.resrict.read.starter.payment.service.wechat;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.core.util.PemUtil;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayResponse;
import com.wechat.pay.java.service.payments.nativepay.model.QueryOrderByOutTradeNoRequest;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;
import run.halo.post.resrict.read.starter.payment.properties.WechatPayProperties;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;

public class WxNativePayService extends AbstractPayService<WechatPayProperties> {

    public WxNativePayService(WechatPayProperties properties) {
        super(properties);
    }

    @Override
    public PayOrderResponse createPayOrder(PayOrderRequest payOrderRequest) {
        // The expiry is rendered at Asia/Shanghai's +08:00 offset in RFC 3339 form, such as
        // ...T20:30:00+08:00, whatever the JVM zone.
        ZoneId zoneId = ZoneId.of("Asia/Shanghai");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(zoneId);

        // This path parses the PEM private-key text with PemUtil; the other two methods hand the
        // string to the builder directly.
        Config config =
            new RSAAutoCertificateConfig.Builder()
                .merchantId(properties.getMerchantId())
                .privateKey(PemUtil.loadPrivateKeyFromString(properties.getPrivateKey()))
                .merchantSerialNumber(properties.getMerchantSerialNumber())
                .apiV3Key(properties.getApiV3Key())
                .build();

        NativePayService service = new NativePayService.Builder().config(config).build();
        PrepayRequest request = new PrepayRequest();

        Amount amount = new Amount();
        // The request amount is passed through with no conversion.
        amount.setTotal(payOrderRequest.getAmount());

        request.setAmount(amount);
        request.setAppid(properties.getAppId());
        request.setMchid(properties.getMerchantId());
        request.setDescription(payOrderRequest.getDescription());
        // The notification URL comes from the settings, not from the request.
        request.setNotifyUrl(properties.getNotifyUrl());
        request.setOutTradeNo(payOrderRequest.getOrderId());
        request.setTimeExpire(dateTimeFormatter.format(payOrderRequest.getExpiredAt()));

        // Prepay yields a code_url, which is returned as qrCode for the client to render; no HTML
        // content is set.
        PrepayResponse response = service.prepay(request);
        return PayOrderResponse.builder()
                .orderId(payOrderRequest.getOrderId())
                .qrCode(response.getCodeUrl())
                .build();
    }

    @Override
    public PayResultResponse queryPayResult(String orderId) {
        // A new config and service are built on every query.
        Config config = new RSAAutoCertificateConfig.Builder()
            .merchantId(properties.getMerchantId())
            .privateKey(properties.getPrivateKey())
            .merchantSerialNumber(properties.getMerchantSerialNumber())
            .apiV3Key(properties.getApiV3Key())
            .build();

        NativePayService service =
            new NativePayService.Builder()
                .config(config)
                .build();

        // Looks the order up by merchant order number, the same orderId that createPayOrder sent
        // as out_trade_no.
        QueryOrderByOutTradeNoRequest queryOrderByIdRequest = new QueryOrderByOutTradeNoRequest();
        queryOrderByIdRequest.setMchid(properties.getMerchantId());
        queryOrderByIdRequest.setOutTradeNo(orderId);

        Transaction transaction = service.queryOrderByOutTradeNo(queryOrderByIdRequest);
        return PayResultResponse.builder()
            .appId(transaction.getAppid())
            .outTradeNo(transaction.getOutTradeNo())
            .transactionId(transaction.getTransactionId())
            .buyerId(transaction.getPayer().getOpenid())
            .status(PayResultResponse.PayStatusEnum.ofWeixinPayStatus(transaction.getTradeState()))
            .amount(transaction.getAmount().getTotal())
            .payAmount(transaction.getAmount().getPayerTotal())
            .currency(transaction.getAmount().getCurrency())
            .successInstant(StringUtils.hasText(transaction.getSuccessTime()) ? toInstant(transaction.getSuccessTime())  : null)
            .build();
    }

    // 处理微信支付的异步通知
    @Override
    public PayResultResponse payNotify(String body, ServerRequest request){

        // Reads the five Wechatpay-* headers sent with a notification; firstHeader yields null for
        // any header that is absent.
        String nonce = request.headers().firstHeader("Wechatpay-Nonce");
        String signature = request.headers().firstHeader("Wechatpay-Signature");
        String serial = request.headers().firstHeader("Wechatpay-Serial");
        String type = request.headers().firstHeader("Wechatpay-Signature-Type");
        String timestamp = request.headers().firstHeader("Wechatpay-Timestamp");

        RequestParam requestParam = new RequestParam.Builder()
            .serialNumber(serial)
            .nonce(nonce)
            .signType(type)
            .signature(signature)
            .timestamp(timestamp)
            .body(body)
            .build();

        // 构造解析器
        NotificationConfig config = new RSAAutoCertificateConfig.Builder()
            .merchantId(properties.getMerchantId())
            .privateKey(properties.getPrivateKey())
            .merchantSerialNumber(properties.getMerchantSerialNumber())
            .apiV3Key(properties.getApiV3Key())
            .build();

        // The parser verifies the signature against platform certificates from the
        // auto-certificate config and decrypts the resource with the API v3 key. A bad signature
        // or failed decryption throws out of this method.
        NotificationParser parser = new NotificationParser(config);

        // 验签、解密并转换成 Transaction
        Transaction transaction = parser.parse(requestParam, Transaction.class);

        // Uses the same mapping as queryPayResult, so callers treat both sources alike.
        return PayResultResponse.builder()
            .appId(transaction.getAppid())
            .outTradeNo(transaction.getOutTradeNo())
            .transactionId(transaction.getTransactionId())
            .buyerId(transaction.getPayer().getOpenid())
            .status(PayResultResponse.PayStatusEnum.ofWeixinPayStatus(transaction.getTradeState()))
            .amount(transaction.getAmount().getTotal())
            .payAmount(transaction.getAmount().getPayerTotal())
            .currency(transaction.getAmount().getCurrency())
            .successInstant(StringUtils.hasText(transaction.getSuccessTime()) ? toInstant(transaction.getSuccessTime())  : null)
            .build();
    }

    /**
     * Parses ISO offset date-times such as ...T10:15:30+08:00. On any parse failure it prints the
     * stack trace and returns Instant.now(), so a bad value is reported as the current time.
     */
    private static Instant toInstant(String instant){
        try {
            // ISO 8601格式包含日期和时间部分之间的T分隔符以及时区偏移（如+00:00或-05:00）。
            DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
            return Instant.from(formatter.parse(instant));
        }catch (Exception e){
            e.printStackTrace();
            return Instant.now();
        }
    }

}
