/*
 * Holds WeChat Pay settings and adds their required-field checks to the shared validation.
 */
package run.halo.post.resrict.read.starter.payment.properties;

import lombok.Data;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

@Data
public class WechatPayProperties extends BasePayProperties {
    /**
     * 商户号
     */
    private String merchantId;

    /**
     * APIv3密钥
     */
    private String apiV3Key;

    /**
     * 商户证书序列号
     */
    private String merchantSerialNumber;

    /**
     * Checks the merchant ID, then the API v3 key, then the serial number. A null, empty or
     * whitespace-only value fails, and the first failure stops the rest with a 400.
     */
    @Override
    protected void requiredCheck() {
        if (!StringUtils.hasText(merchantId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "商户ID不能为空");
        }
        if (!StringUtils.hasText(apiV3Key)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "api密钥不能为空");
        }
        if (!StringUtils.hasText(merchantSerialNumber)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "商户序列号不能为空");
        }
    }
}
