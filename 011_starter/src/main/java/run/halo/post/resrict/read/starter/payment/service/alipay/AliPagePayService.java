/*
 * Talks to Alipay through the Easy SDK's process-wide Factory; the constructor picks the
 * production or sandbox gateway and installs a Config built from the settings. createPayOrder
 * chooses WAP, face-to-face QR or desktop page payment, queryPayResult maps a trade query onto
 * PayResultResponse, and payNotify verifies a form-encoded notification's signature before
 * querying the order again. In certificate mode getOptions writes the three certificates to temp
 * files whose paths go into the Config, and each public method deletes those files in its finally
 * block. SDK and parsing failures are rethrown as 400 ResponseStatusException.
 */
package run.halo.post.resrict.read.starter.payment.service.alipay;

import com.alipay.easysdk.factory.Factory;
import com.alipay.easysdk.kernel.Config;
import com.alipay.easysdk.payment.common.models.AlipayTradeQueryResponse;
import com.alipay.easysdk.payment.facetoface.models.AlipayTradePrecreateResponse;
import com.alipay.easysdk.payment.page.models.AlipayTradePagePayResponse;
import com.alipay.easysdk.payment.wap.models.AlipayTradeWapPayResponse;

import java.io.File;
import java.net.URLDecoder;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import run.halo.post.resrict.read.starter.payment.constant.AliPayMode;
import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;
import run.halo.post.resrict.read.starter.payment.properties.AliPayProperties;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;
import run.halo.post.resrict.read.starter.payment.utils.AmountUtils;
import run.halo.post.resrict.read.starter.utils.InstantUtils;

@Slf4j
public class AliPagePayService extends AbstractPayService<AliPayProperties>  {

    /**
     * Temp files holding certificate text in certificate mode; initFile creates them and
     * destoryFile removes them, so they may be null or already deleted.
     */
    private File merchantCertFile;

    private File alipayCertFile;

    private File alipayRootCertFile;

    /**
     * Gateway host read by getOptions; being static, it is shared by every instance and the most
     * recently constructed one decides it.
     */
    private static  String domain = "openapi.alipay.com";

    public AliPagePayService(AliPayProperties properties) {
        super(properties);

        // Only the exact string "true" selects the sandbox host; null or any other value keeps
        // production.
        if("true".equals(properties.getOpenSandbox())){
            this.domain = "openapi-sandbox.dl.alipaydev.com";
        }else{
            this.domain = "openapi.alipay.com";
        }
        // Factory options are process-wide, so this Config is used by all later Factory.Payment
        // calls in this class.
        Factory.setOptions(this.getOptions());
    }

    /**
     * A user agent counts as mobile when it contains the substring "Mobi"; null yields false,
     * which sends the request to the QR or page branch.
     */
    private static boolean isMobile(String userAgent) {
        // 如果用户代理包含移动设备相关关键字，则视为手机端访问
        return userAgent != null && userAgent.contains("Mobi");
    }

    @Override
    public PayOrderResponse createPayOrder(PayOrderRequest payOrderRequest) {
        try {
            // The expiry is formatted in the JVM's default zone as "yyyy-MM-dd HH:mm:ss", which is
            // the form passed as time_expire.
            DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
            String timeExpire = dateTimeFormatter.format(payOrderRequest.getExpiredAt());

            // Each occurrence of a fixed character in the description is replaced with a fixed
            // phrase to form the trade subject.
            String subject = payOrderRequest.getDescription().replaceAll("版", "授权服务");
            String orderId = payOrderRequest.getOrderId();
            // The request amount goes through AmountUtils.CentToDollar and is sent as its string
            // form.
            String amount = String.valueOf(AmountUtils.CentToDollar(payOrderRequest.getAmount()));

            // 手机端
            if(isMobile(payOrderRequest.getUserAgent())){
                // The mobile check runs first, giving WAP payment with the return URL used for
                // both URL arguments; the SDK's body is returned as HTML.
                AlipayTradeWapPayResponse response = Factory.Payment.Wap()
                    .optional("time_expire", timeExpire)
                    .pay(subject, orderId, amount,payOrderRequest.getReturnUrl(), payOrderRequest.getReturnUrl());

                return PayOrderResponse.builder()
                    .orderId(payOrderRequest.getOrderId())
                    .htmlContent(response.getBody())
                    .build();
            }

            // 扫码
            if("true".equals(properties.getOpenFace())){
                // Reached only when the request is not mobile and openFace is exactly "true"; it
                // precreates a face-to-face order and returns its QR code, with no time_expire on
                // this path.
                AlipayTradePrecreateResponse response = Factory.Payment.FaceToFace()
                    .preCreate(subject,orderId,amount);

                return PayOrderResponse.builder()
                    .orderId(payOrderRequest.getOrderId())
                    .qrCode(response.getQrCode())
                    .build();
            }

            // PC页面
           AlipayTradePagePayResponse response = Factory.Payment.Page()
               .optional("time_expire", timeExpire)
               .pay(subject, orderId,amount,payOrderRequest.getReturnUrl());

            // Desktop page payment is the fallback, and the SDK body, a form page, is returned as
            // htmlContent.
            return PayOrderResponse.builder()
                .orderId(payOrderRequest.getOrderId())
                .htmlContent(response.getBody())
                .build();
        } catch (Exception e) {
            // Any SDK or formatting failure, including a null description or expiry, becomes a 400
            // with a generic message; the cause is dropped.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"创建支付订单失败");
        }finally {
            // Runs on both success and failure, removing certificate temp files that getOptions
            // wrote.
            this.destoryFile();
        }
    }


    @Override
    public PayResultResponse queryPayResult(String orderId) {
        try {
            // Queries by the merchant order id, which is out_trade_no.
            AlipayTradeQueryResponse response = Factory.Payment.Common().query(orderId);
            return PayResultResponse.builder()
                .appId(properties.getAppId())
                .outTradeNo(response.getOutTradeNo())
                .transactionId(response.getTradeNo())
                .buyerId(response.getBuyerLogonId())
                .status(PayResultResponse.PayStatusEnum.ofAlipayStatus(response.getTradeStatus()))
                .amount(AmountUtils.DollarToCent(response.getTotalAmount()))
                .payAmount(AmountUtils.DollarToCent(response.getTotalAmount()))
                .currency(response.getPayCurrency())
                .subject(response.getSubject())
                .successInstant(StringUtils.hasText(response.getSendPayDate()) ? InstantUtils.coverInstant(response.getSendPayDate(),"yyyy-MM-dd HH:mm:ss") : null)
                .build();
        } catch (Exception e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"查询订单信息失败");
        }finally {
            this.destoryFile();
        }
    }

    @Override
    public PayResultResponse payNotify(String body, ServerRequest serverRequest) {
        Map<String, String> params = new HashMap<>();

        // URL-decodes the whole body and appends it to a dummy URL, so that UriComponentsBuilder
        // splits it into query parameters.
        UriComponents uriComponents = UriComponentsBuilder.fromUriString("http://127.0.0.1?"+URLDecoder.decode(body)).build();
        MultiValueMap<String, String> requestParams = uriComponents.getQueryParams();
        try {
            Iterator<String> iter = requestParams.keySet().iterator();
            while (iter.hasNext()) {
                String name = iter.next();
                List<String> values = requestParams.get(name);
                String valueStr = "";
                // Repeated values of one key are joined with commas, so a=1&a=2 gives "1,2"; a
                // single value is kept as it is.
                for (int i = 0; i < values.size(); i++) {
                    valueStr = (i == values.size() - 1) ? valueStr + values.get(i)
                        : valueStr + values.get(i) + ",";
                }
                params.put(name, valueStr);
            }

            // Reinstalls the Config before verification; in certificate mode this rewrites the
            // certificate temp files that earlier calls deleted.
            Factory.setOptions(this.getOptions());
            boolean signVerified = Factory.Payment.Common().verifyNotify(params);

            if (signVerified) {
                // Re-reads out_trade_no's bytes as ISO-8859-1 and decodes them as UTF-8, and a
                // missing parameter throws into the catch below. The status returned then comes
                // from a fresh query, not from the notification's fields.
                String out_trade_no = new String(requestParams.getFirst("out_trade_no").getBytes("ISO-8859-1"),"UTF-8");
                // 再去查询一遍
                return queryPayResult(out_trade_no);
            }else{
                // The catch below catches this exception too, so callers see the generic
                // parse-failure message instead.
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"验证签名失败");
            }
        }catch (Exception e){
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"解析失败");
        }finally {
            // On the success path queryPayResult has already deleted the files; the exists()
            // checks turn this second pass into a no-op.
            this.destoryFile();
        }
    }


    /**
     * Builds a fresh Config on each call from the settings and the static domain, with ignoreSSL
     * fixed to false.
     */
    private com.alipay.easysdk.kernel.Config getOptions(){
        Config config = new Config();
        config.protocol = properties.getProtocol();
        config.gatewayHost = this.domain;
        config.signType = properties.getSignType();
        config.appId = properties.getAppId();
        config.ignoreSSL = false;

        config.merchantPrivateKey = properties.getPrivateKey();
        // Certificate mode writes the certificates to temp files and passes their paths; any other
        // mode passes the Alipay public key string instead.
        if(AliPayMode.certificate.equals(properties.getMode())){
            this.initFile();
            config.merchantCertPath = this.merchantCertFile.getPath();
            config.alipayCertPath = this.alipayCertFile.getPath();
            config.alipayRootCertPath = this.alipayRootCertFile.getPath();
        }else{
            //注：如果采用非证书模式，则无需赋值上面的三个证书路径，改为赋值如下的支付宝公钥字符串即可
            config.alipayPublicKey = properties.getPublicKey();
        }

        //可设置异步通知接收服务地址（可选）
        config.notifyUrl = properties.getNotifyUrl();
        //可设置AES密钥，调用AES加解密相关接口时需要（可选）
        config.encryptKey = properties.getEncryptKey();
        return config;
    }

    /**
     * Deletes any earlier files first, then creates three temp files holding the merchant
     * certificate, the public-key setting and the root certificate as platform-default-charset
     * bytes. Any failure, including a null setting, becomes a 400.
     */
    private void initFile(){
        try {
            this.destoryFile();
            this.merchantCertFile = File.createTempFile("merchant", "cer");
            FileCopyUtils.copy(properties.getMerchantCert().getBytes(), this.merchantCertFile);

            this.alipayCertFile = File.createTempFile("alipay", "cer");
            FileCopyUtils.copy(properties.getPublicKey().getBytes(), this.alipayCertFile);

            this.alipayRootCertFile = File.createTempFile("alipayRoot", "cer");
            FileCopyUtils.copy(properties.getAlipayRootCert().getBytes(), this.alipayRootCertFile);
        }catch (Exception e){
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,"证书拷贝失败");
        }
    }

    /**
     * Deletes whichever certificate files exist; the fields keep their File references, so later
     * calls depend on the exists() check.
     */
    private void destoryFile(){
        if(merchantCertFile != null && merchantCertFile.exists()){
            merchantCertFile.delete();
        }

        if(alipayCertFile != null && alipayCertFile.exists()){
            alipayCertFile.delete();
        }

        if(alipayRootCertFile != null && alipayRootCertFile.exists()){
            alipayRootCertFile.delete();
        }
    }


}
