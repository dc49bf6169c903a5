/*
 * Picks the payment service for a stored provider setting. Disabled settings are rejected with a
 * 400. Otherwise the untyped setting is turned into WeChat or Alipay properties and wrapped in the
 * matching service.
 */
package run.halo.post.resrict.read.starter.payment.factory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;
import run.halo.post.resrict.read.starter.payment.properties.AliPayProperties;
import run.halo.post.resrict.read.starter.payment.properties.WechatPayProperties;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;
import run.halo.post.resrict.read.starter.payment.service.alipay.AliPagePayService;
import run.halo.post.resrict.read.starter.payment.service.wechat.WxNativePayService;

/**
 * @Description 支付工厂
 **/
@Slf4j
public class PayMentFactory {
    public static AbstractPayService getService(PayProviderSetting payProviderSetting) {
        // The enable flag is checked first, so a disabled setting never reaches the provider
        // branch.
        if (!payProviderSetting.getSpec().isEnable()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启提供商");
        }
        // Only the wechat provider takes this branch. Every other provider value falls through to
        // Alipay below.
        if (payProviderSetting.getSpec().getProvider().equals(PayProvider.wechat)) {
            // Serializing the generic setting to JSON and reading it back maps its keys onto the
            // typed properties fields by name.
            return new WxNativePayService(JsonUtils.jsonToObject((JsonUtils.objectToJson(payProviderSetting.getSpec().getSetting())), WechatPayProperties.class));
        }
        return new AliPagePayService(JsonUtils.jsonToObject((JsonUtils.objectToJson(payProviderSetting.getSpec().getSetting())), AliPayProperties.class));
    }
}
