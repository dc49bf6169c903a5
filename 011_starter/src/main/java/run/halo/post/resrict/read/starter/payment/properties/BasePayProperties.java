/*
 * Shared payment settings and their validation. validate checks the private key, then the app ID,
 * then hands off to the subclass's requiredCheck. The first missing field raises a 400, and later
 * checks do not run.
 */
package run.halo.post.resrict.read.starter.payment.properties;

import lombok.Data;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

@Data
public abstract class BasePayProperties {
    /**
     * 支付异步通知地址
     */
    protected String notifyUrl;

    /**
     * 应用id
     */
    protected String appId;

    /**
     * 私钥
     */
    private String privateKey;

    public void validate() {
        if (!StringUtils.hasText(privateKey)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "私钥不能为空");
        }
        if (!StringUtils.hasText(appId)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "应用ID不能为空");
        }
        requiredCheck();
    }

    /**
     * Subclasses throw a 400 ResponseStatusException for their own missing fields. It runs only
     * after both base checks pass.
     */
    protected abstract void requiredCheck();
}
