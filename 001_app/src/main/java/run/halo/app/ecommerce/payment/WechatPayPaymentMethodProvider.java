/*
 * Integrates WeChat Pay as a payment method. It describes the provider and its settings form,
 * starts payments as a Native QR code or a mini-program JSAPI prepay, checks and applies payment
 * notifications, and queries order state for reconciliation. Each entry point turns the method's
 * settings map into WechatPayProperties, gets an SDK Config for it from a per-merchant cache, and
 * runs the blocking SDK call on a bounded elastic scheduler. Payment outcomes are written onto the
 * PaymentSession through one shared routine. Cached configs are evicted when a
 * PaymentConfigChangedEvent for this provider arrives, and the SDK certificate service is shut
 * down when the bean is destroyed.
 */
package run.halo.app.ecommerce.payment;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.certificate.AutoCertificateService;
import com.wechat.pay.java.core.notification.NotificationConfig;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.jsapi.model.Amount;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.QueryOrderByOutTradeNoRequest;

import jakarta.validation.constraints.NotBlank;

import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationListener;
import org.springframework.http.codec.CodecConfigurer;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

import run.halo.app.ecommerce.entity.PaymentMethod;
import run.halo.app.ecommerce.entity.PaymentMethodConfig;
import run.halo.app.ecommerce.entity.PaymentProvider;
import run.halo.app.ecommerce.entity.PaymentScene;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.security.authentication.mp.MiniProgramAuthentication;
import run.halo.app.security.authentication.mp.MiniProgramProvider;

/**
 * Spring singleton shared by all requests, so its mutable state is limited to the concurrent
 * config cache and the clock.
 */
@Slf4j
@Component
@RequiredArgsConstructor
class WechatPayPaymentMethodProvider implements PaymentMethodProvider,
    ApplicationListener<PaymentConfigChangedEvent>, DisposableBean {

    private final Validator validator;

    private final CodecConfigurer codecConfigurer;

    /**
     * Source of the paidAt instant set when a transaction reports SUCCESS. It is kept as a field
     * rather than calling Instant.now() inline.
     */
    private Clock clock = Clock.systemUTC();

    /**
     * The WeChat Pay SDK calls are synchronous HTTP calls, so they are wrapped in fromCallable and
     * moved here to keep them off the reactive event-loop threads.
     */
    private final Scheduler scheduler = Schedulers.boundedElastic();

    /**
     * SDK configs keyed by merchant ID. Once an entry exists, later calls reuse it even if the
     * settings passed in differ. Only a config-changed event removes it, so the first mode built
     * for a merchant (public key or auto-certificate) stays in use until then.
     */
    private final ConcurrentMap<String, Config> configCache = new ConcurrentHashMap<>();

    @Override
    public PaymentProvider getProvider() {
        return PaymentProvider.WECHAT_PAY;
    }

    @Override
    public String getDisplayName() {
        return "微信支付";
    }

    @Override
    public String getIconUrl() {
        return "/images/shop/payment/wechat-pay.svg";
    }

    @Override
    public List<PaymentScene> getSupportedScenes() {
        return List.of(PaymentScene.PC_WEB, PaymentScene.MINI_PROGRAM);
    }

    /**
     * In the mini-program scene, support depends on the caller: the principal must be a
     * MiniProgramAuthentication whose provider is WEIXIN. An empty or different principal yields
     * false. Other scenes are supported when they are in getSupportedScenes.
     */
    @Override
    public Mono<Boolean> platformSupported(ServerWebExchange exchange) {
        var scene = PaymentSceneDetector.detect(exchange);
        if (PaymentScene.MINI_PROGRAM.equals(scene)) {
            return exchange.getPrincipal()
                .filter(MiniProgramAuthentication.class::isInstance)
                .cast(MiniProgramAuthentication.class)
                .map(mpa -> MiniProgramProvider.WEIXIN.equals(mpa.getProvider()))
                .defaultIfEmpty(false);
        }
        return Mono.just(getSupportedScenes().contains(scene));
    }

    @Override
    public List<Map<String, Object>> getConfigFormSchema() {
        return List.of(
            Map.of("name", "appId", "$formkit", "text", "label", "应用 ID", "validation",
                "required"),
            Map.of("name", "merchantId", "$formkit", "text", "label", "商户号", "validation",
                "required"),
            Map.of("name", "merchantPrivateKey", "$formkit", "code", "label", "商户私钥",
                "height", "200px",
                "validation", "required"),
            Map.of("name", "merchantSerialNumber", "$formkit", "text", "label", "商户证书序列号",
                "validation", "required"),
            Map.of("name", "apiV3Key", "$formkit", "password", "label", "API V3 密钥", "validation",
                "required"),
            Map.of("name", "platformPublicKey", "$formkit", "code", "label",
                "平台公钥（选填，与「平台公钥 ID」同时填写后启用公钥模式，PEM 格式）", "height", "200px"),
            Map.of("name", "platformPublicKeyId", "$formkit", "text", "label",
                "平台公钥 ID（选填，与「平台公钥」同时填写后启用公钥模式）")
        );
    }

    @Override
    public Errors validateSettings(PaymentMethodConfig config) {
        var settings = config.getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        return validator.validateObject(properties);
    }

    /**
     * The SDK client type is chosen by the requested response type: QRCODE_URL uses Native pay and
     * MINI_PROGRAM uses JSAPI. Any other type fails with a BadRequestException carrying the type
     * as its message argument.
     */
    @Override
    public Mono<PaymentInitiatePayload> initiatePayment(PaymentInitiateContext context,
        ServerWebExchange exchange) {
        var settings = context.method().getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        var config = computeConfig(properties);
        var responseType = context.preferredResponseType();
        if (PaymentResponseType.QRCODE_URL.equals(responseType)) {
            return handleNativePay(context, config, properties);
        }
        if (PaymentResponseType.MINI_PROGRAM.equals(responseType)) {
            return handleJsapiPay(context, config, properties);
        }
        return Mono.error(() -> new BadRequestException(
            "problemDetail.ecommerce.wechatpay.unsupportedResponseType",
            new Object[] {responseType},
            "Unsupported payment response type"));
    }

    /**
     * JSAPI prepay needs the payer's openid, which is read from the caller's JWT. With no openid,
     * the Mono fails before any SDK call is made.
     */
    private Mono<PaymentInitiatePayload> handleJsapiPay(PaymentInitiateContext context,
        Config config, WechatPayProperties properties) {
        return getWechatMiniProgramOpenId()
            .switchIfEmpty(Mono.error(
                () -> new BadRequestException("WeChat mini program payment requires openid.")))
            .flatMap(openId -> {
                var req = new PrepayRequest();
                var amount = new Amount();
                // WeChat Pay totals are integer cents. For example, 12.34 becomes 1234. intValue
                // drops any further fraction, so 12.345 becomes 1234.
                amount.setTotal(context.amount().scaleByPowerOfTen(2).intValue());
                amount.setCurrency("CNY");
                req.setAmount(amount);
                var payer = new Payer();
                payer.setOpenid(openId);
                req.setPayer(payer);
                req.setAppid(properties.appId());
                req.setMchid(properties.merchantId());
                req.setDescription(context.description());
                req.setOutTradeNo(context.order().getOrderCode());
                req.setNotifyUrl(context.notifyUrl());
                // prepayWithRequestPayment both creates the prepay order and signs the parameters
                // the mini program passes to its payment call. The SDK builds these fields, and
                // they are copied unchanged into the payload below.
                var jsapiPayService = new JsapiServiceExtension.Builder()
                    .config(config)
                    .build();
                return Mono.fromCallable(() -> jsapiPayService.prepayWithRequestPayment(req))
                    .subscribeOn(scheduler)
                    .map(res -> {
                        var jsapiPayload =
                            PaymentInitiateWechatPayPayload.WechatPayJsapiResponse.builder()
                                .timeStamp(res.getTimeStamp())
                                .nonceStr(res.getNonceStr())
                                .packageValue(res.getPackageVal())
                                .paySign(res.getPaySign())
                                .signType(res.getSignType())
                                .build();
                        return PaymentInitiatePayload.builder()
                            .success(true)
                            .responseType(PaymentResponseType.MINI_PROGRAM)
                            .payload(PaymentInitiateGatewayPayload.builder()
                                .wechatPay(PaymentInitiateWechatPayPayload.builder()
                                    .jsapi(jsapiPayload)
                                    .build())
                                .build())
                            .build();
                    });
            });
    }

    /**
     * Empty when there is no security context, the authentication is not a JwtAuthenticationToken,
     * or the token has no openid attribute. Each case leads to the BadRequestException in
     * handleJsapiPay.
     */
    private Mono<String> getWechatMiniProgramOpenId() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(JwtAuthenticationToken.class::isInstance)
            .cast(JwtAuthenticationToken.class)
            .map(JwtAuthenticationToken::getTokenAttributes)
            .mapNotNull(attributes -> attributes.get("openid"))
            .map(Object::toString);
    }

    /**
     * Native pay returns a code URL that the client renders as a QR code. The amount, currency,
     * order code and notify URL are set exactly as in the JSAPI path, so a notification for either
     * path matches the same checks in handleCallback.
     */
    private Mono<PaymentInitiatePayload> handleNativePay(PaymentInitiateContext context,
        Config config, WechatPayProperties properties) {
        var req = new com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest();
        var amount = new com.wechat.pay.java.service.payments.nativepay.model.Amount();
        amount.setTotal(context.amount().scaleByPowerOfTen(2).intValue());
        amount.setCurrency("CNY");
        req.setAmount(amount);
        req.setAppid(properties.appId());
        req.setMchid(properties.merchantId());
        req.setDescription(context.description());
        req.setOutTradeNo(context.order().getOrderCode());
        req.setNotifyUrl(context.notifyUrl());
        var nativePayService = new NativePayService.Builder().config(config).build();
        return Mono.fromCallable(() -> nativePayService.prepay(req))
            .subscribeOn(scheduler)
            .map(res -> {
                var nativePayPayload =
                    PaymentInitiateWechatPayPayload.WechatPayNativeResponse.builder()
                        .codeUrl(res.getCodeUrl())
                        .build();
                return PaymentInitiatePayload.builder()
                    .success(true)
                    .responseType(PaymentResponseType.QRCODE_URL)
                    .payload(PaymentInitiateGatewayPayload.builder()
                        .wechatPay(PaymentInitiateWechatPayPayload.builder()
                            .nativePay(nativePayPayload)
                            .build())
                        .build())
                    .build();
            });
    }

    /**
     * Pulls the current order state from WeChat Pay by the order code used as out_trade_no and
     * applies it through reconcileTransaction. The Native pay query client is used no matter how
     * the payment was started.
     */
    @Override
    public Mono<Void> reconcilePayment(PaymentQueryContext context) {
        var order = context.order();
        log.debug("Reconciling WeChat Pay payment for order {}", order.getOrderCode());

        var settings = context.method().getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        var config = computeConfig(properties);
        var nativePayService = new NativePayService.Builder().config(config).build();
        var request = new QueryOrderByOutTradeNoRequest();
        request.setOutTradeNo(order.getOrderCode());
        request.setMchid(properties.merchantId());
        return Mono.fromCallable(
                () -> nativePayService.queryOrderByOutTradeNo(request)
            )
            .subscribeOn(scheduler)
            .doOnNext(transaction -> reconcileTransaction(context.session(), transaction))
            .then();
    }

    /**
     * A notification is accepted only after three checks. The SDK parser verifies the signature
     * headers against the body and decodes the transaction. The out_trade_no must equal this
     * order's code. The amount in cents must equal the session amount. Any failure turns into an
     * error signal, and only a full pass returns 200 with an empty body.
     */
    @Override
    public Mono<ServerResponse> handleCallback(PaymentCallbackContext context,
        ServerWebExchange exchange) {
        // The body is read as the raw String because the signature is checked against the exact
        // bytes sent. Decoding into an object first would lose them.
        var request = ServerRequest.create(exchange, codecConfigurer.getReaders());
        return request.bodyToMono(String.class)
            .flatMap(bodyString -> {
                // Absent headers give null here, and the SDK rejects them during verification
                // rather than this code.
                var signature = request.headers().firstHeader("Wechatpay-Signature");
                var timestamp = request.headers().firstHeader("Wechatpay-Timestamp");
                var nonce = request.headers().firstHeader("Wechatpay-Nonce");
                var serial = request.headers().firstHeader("Wechatpay-Serial");
                var signType = request.headers().firstHeader("Wechatpay-Signature-Type");
                var requestParam = new RequestParam.Builder()
                    .nonce(nonce)
                    .timestamp(timestamp)
                    .signature(signature)
                    .signType(signType)
                    .serialNumber(serial)
                    .body(bodyString)
                    .build();
                if (log.isDebugEnabled()) {
                    log.debug("WeChat Pay notification received: headers={}, body={}",
                        request.headers().asHttpHeaders(), bodyString);
                }
                var properties = WechatPayProperties.fromSettings(
                    context.method().getConfig().getSettings()
                );
                var config = computeConfig(properties);
                // The cast works because the SDK's RSA public-key and auto-certificate configs
                // also implement NotificationConfig. That interface supplies the key used to
                // verify the signature and decrypt the notification resource.
                var parser = new NotificationParser((NotificationConfig) config);
                return Mono.fromCallable(
                        () -> parser.parse(requestParam, Transaction.class)
                    )
                    .subscribeOn(scheduler);
            })
            .flatMap(transaction -> {
                var order = context.order();
                log.info("Received WeChat Pay notification for transaction {} for order {}",
                    transaction.getTransactionId(), order.getOrderCode());
                if (log.isDebugEnabled()) {
                    log.debug("Transaction details: {}", transaction);
                }
                // Rejects a validly signed notification for some other order, so it cannot mark
                // this session paid.
                if (!Objects.equals(order.getOrderCode(), transaction.getOutTradeNo())) {
                    log.error("Order code mismatch: expected {}, but got {} "
                            + "from WeChat Pay notification.",
                        order.getOrderCode(),
                        transaction.getOutTradeNo());
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.wechatpay.orderCodeMismatch",
                        new Object[] {order.getOrderCode(),
                            transaction.getOutTradeNo()},
                        "Order code mismatch in WeChat Pay notification"));
                }
                // The session amount is converted the same way as at prepay time. For example, a
                // session amount of 99.90 is expected as 9990, and a notification reporting 9900
                // is refused.
                var gotTotal = transaction.getAmount().getTotal();
                var session = context.session();
                var expectedTotal = session.getAmount()
                    .scaleByPowerOfTen(2).intValue();
                if (!Objects.equals(gotTotal, expectedTotal)) {
                    log.error("Payment amount mismatch for order {}: "
                            + "expected {}, but got {} from WeChat Pay notification.",
                        order.getOrderCode(),
                        expectedTotal,
                        gotTotal);
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.wechatpay.amountMismatch",
                        new Object[] {order.getOrderCode(),
                            expectedTotal,
                            gotTotal},
                        "Payment amount mismatch in WeChat Pay notification"));
                }
                // Called only after both checks pass. The session change is in memory, and the 200
                // response tells WeChat Pay the notification was received.
                reconcileTransaction(session, transaction);
                return ServerResponse.ok().build();
            });
    }

    /**
     * No close call is made to WeChat Pay. The session is left to the caller, and the Mono
     * completes at once.
     */
    @Override
    public Mono<Void> closePayment(PaymentSession session, PaymentMethod method) {
        return Mono.empty();
    }

    /**
     * Events for other providers are ignored. For this provider, the merchant's cached Config is
     * removed so the next computeConfig builds one from the new settings.
     */
    @Override
    public void onApplicationEvent(PaymentConfigChangedEvent event) {
        var paymentMethod = event.getPaymentMethod();
        if (!Objects.equals(paymentMethod.getProvider(), getProvider())) {
            return;
        }
        var settings = paymentMethod.getConfig().getSettings();
        var properties = WechatPayProperties.fromSettings(settings);
        // Drop the cached config so it is rebuilt from the new settings
        configCache.computeIfPresent(properties.merchantId(), (appId, oldConfig) -> {
            // Auto-certificate configs register a background certificate downloader with the SDK
            // under the merchant ID and algorithm. Unregistering stops that downloader before the
            // config is dropped.
            if (oldConfig instanceof RSAAutoCertificateConfig) {
                AutoCertificateService.unregister(appId, "RSA");
            }
            // Returning null from computeIfPresent removes the entry atomically.
            return null;
        });
    }

    /**
     * Shared by notifications and reconciliation. A session that is already SUCCESS is never
     * changed, so a late or repeated CLOSED report cannot undo a payment.
     */
    private void reconcileTransaction(PaymentSession session,
        Transaction transaction) {
        var tradeState = transaction.getTradeState();
        if (!PaymentSession.PaymentSessionStatus.SUCCESS.equals(session.getStatus())) {
            session.setGatewayTradeNo(transaction.getTransactionId());
            session.setGatewayNotifyPayload(transaction.toString());
            // SUCCESS marks the session paid and stamps paidAt from the clock, and CLOSED cancels
            // it. Other states only record the gateway trade number and the raw payload, and leave
            // the status as it was.
            switch (tradeState) {
                case SUCCESS -> {
                    session.setStatus(PaymentSession.PaymentSessionStatus.SUCCESS);
                    session.setPaidAt(clock.instant());
                }
                case CLOSED -> session.setStatus(PaymentSession.PaymentSessionStatus.CANCELLED);
                default -> {
                }
            }
        }
    }

    /**
     * Public key mode is used only when both platform key fields have text, and otherwise
     * auto-certificate mode. With one field set, the fallback is logged as a warning. Either way,
     * an existing cache entry for the merchant is returned without being rebuilt.
     */
    private Config computeConfig(WechatPayProperties properties) {
        var hasPublicKey =
            StringUtils.hasText(properties.platformPublicKey());
        var hasPublicKeyId =
            StringUtils.hasText(properties.platformPublicKeyId());

        // Public key mode requires both the platform public key and its ID
        if (hasPublicKey && hasPublicKeyId) {
            return configCache.computeIfAbsent(properties.merchantId(),
                merchantId -> {
                    // When the mapping function throws, computeIfAbsent stores nothing, so the
                    // next call tries to build the config again. The SDK error is wrapped with a
                    // message pointing at the PEM key format.
                    try {
                        return new RSAPublicKeyConfig.Builder()
                            .merchantId(merchantId)
                            .privateKey(properties.merchantPrivateKey())
                            .merchantSerialNumber(
                                properties.merchantSerialNumber()
                            )
                            .apiV3Key(properties.apiV3Key())
                            .publicKey(properties.platformPublicKey())
                            .publicKeyId(properties.platformPublicKeyId())
                            .build();
                    }
                    catch (Exception e) {
                        log.error("Failed to create RSAPublicKeyConfig "
                                + "for merchant {}: {}",
                            merchantId, e.getMessage(), e);
                        throw new IllegalArgumentException(
                            "Invalid platform public key for merchant "
                                + merchantId
                                + ". Please check the PEM format.", e
                        );
                    }
                }
            );
        }

        // True when exactly one of the two fields is filled. For example, a key with no key ID
        // logs this warning and continues to the auto-certificate config.
        if (hasPublicKey ^ hasPublicKeyId) {
            log.warn("Both platformPublicKey and platformPublicKeyId "
                    + "must be configured to enable public key mode for "
                    + "merchant {}. Falling back to auto-certificate mode.",
                properties.merchantId());
        }

        // Building an auto-certificate config downloads platform certificates and registers the
        // background refresh that onApplicationEvent unregisters.
        return configCache.computeIfAbsent(properties.merchantId(),
            appId -> new RSAAutoCertificateConfig.Builder()
                .merchantId(properties.merchantId())
                .privateKey(properties.merchantPrivateKey())
                .merchantSerialNumber(properties.merchantSerialNumber())
                .apiV3Key(properties.apiV3Key())
                .build()
        );
    }

    /**
     * Stops the SDK's shared certificate refresh service when the Spring context closes, so its
     * background task does not outlive the application.
     */
    @Override
    public void destroy() throws Exception {
        AutoCertificateService.shutdown();
    }

    @Builder
    record WechatPayProperties(
        @NotBlank String appId,
        @NotBlank String merchantId,
        @NotBlank String merchantPrivateKey,
        @NotBlank String merchantSerialNumber,
        @NotBlank String apiV3Key,
        String platformPublicKey,
        String platformPublicKeyId
    ) {

        /**
         * Each value is cast straight to String. A missing key yields null, and a value of another
         * type throws a ClassCastException.
         */
        public static WechatPayProperties fromSettings(Map<String, Object> settings) {
            return builder()
                .appId((String) settings.get("appId"))
                .merchantId((String) settings.get("merchantId"))
                .merchantPrivateKey((String) settings.get("merchantPrivateKey"))
                .merchantSerialNumber((String) settings.get("merchantSerialNumber"))
                .apiV3Key((String) settings.get("apiV3Key"))
                .platformPublicKey((String) settings.get("platformPublicKey"))
                .platformPublicKeyId((String) settings.get("platformPublicKeyId"))
                .build();
        }
    }
}
