/*
 * Per-provider payment configuration stored as a Halo extension: the spec names the provider,
 * whether it is enabled, its key-value settings and the name of the secret holding its
 * certificate.
 */
package run.halo.post.resrict.read.starter.extension;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.post.resrict.read.starter.payment.constant.PayProvider;

@Data
@GVK(kind = PayProviderSetting.KIND, group = "post.restrict.halo.run", plural = "payprovidersettings",
        singular = "payprovidersetting", version = "v1alpha1")
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PayProviderSetting extends AbstractExtension {
    public static final String KIND = "PayProviderSetting";

    /**
     * This stays null until set, and Lombok's equals and hashCode include it along with the
     * inherited metadata.
     */
    private Spec spec;

    @Data
    public static class Spec {
        //支付渠道
        private PayProvider provider;

        //是否启用当前支付方式
        private boolean enable;

        //支付渠道对应的设置项
        private Map<String, String> setting;

        //支付渠道证书
        private String secretName;
    }


}
