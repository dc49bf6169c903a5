/*
 * Settings parsed from a wechatwork config map's JSON. ConfigMapReconciler reads only
 * domainAuthFile from them.
 */
package run.halo.social.login.request;

import lombok.Data;

/**
 * 企业微信外部应用容器
 *
 */
@Data
public class WechatworkExternalSetting {
    private String clientId;
    private String clientSecret;
    private String corpId;
    private String token;
    private String encodingAESKey;
    private String domainAuthFile;
    private Boolean autoBind;
    private String roleMetadataName;
    private String emailSuffix;
}
