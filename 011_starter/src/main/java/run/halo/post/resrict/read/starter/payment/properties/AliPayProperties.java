/*
 * Holds Alipay settings on top of the shared app ID, private key and notify URL. It supplies the
 * Alipay part of validation, which BasePayProperties.validate runs after its own checks. The
 * public key is always required, and certificate mode also needs both certificates.
 */
package run.halo.post.resrict.read.starter.payment.properties;

import lombok.Data;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import run.halo.post.resrict.read.starter.payment.constant.AliPayMode;

/**
 * @Description 阿里支付配置
 **/
@Data
public class AliPayProperties extends BasePayProperties {
    private String protocol = "https";

    private String signType = "RSA2";
    /**
     * 应用公钥证书
     */
    private String merchantCert;
    /**
     * 支付宝根证书
     */
    private String alipayRootCert;
    /**
     * 支付宝公钥
     */
    private String publicKey;

    /**
     * 加密密钥
     */
    private String encryptKey;

    /**
     * 是否开启沙箱
     */
    private String openSandbox = "false";

    /**
     * 是否开启刷脸付，默认关闭
     */
    private String openFace = "false";

    /**
     * With this default, only the public key is required unless a setting switches mode to
     * certificate.
     */
    private AliPayMode mode = AliPayMode.publicKey;

    @Override
    protected void requiredCheck() {
        if (!StringUtils.hasText(publicKey)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "支付宝公钥不能为空");
        }
        // Certificate mode checks the merchant certificate before the root certificate, and stops
        // at the first one missing.
        if (mode.equals(AliPayMode.certificate)) {
            if (!StringUtils.hasText(merchantCert)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "应用公钥不能为空");
            }
            if (!StringUtils.hasText(alipayRootCert)) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "支付宝根证书不能为空");
            }
        }
    }
}
