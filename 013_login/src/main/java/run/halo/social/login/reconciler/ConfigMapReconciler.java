/*
 * Keeps DynamicWechatDomainAuthEndpoint's path map in step with two wechatwork config maps. For
 * either name, reconcile reads the genericSocialLogin entry as a JSON WechatworkExternalSetting.
 * It stores that setting's domainAuthFile under the config map name, or removes the entry when the
 * file is blank or the config map is gone. All other ConfigMap names are ignored, and the result
 * never asks for a requeue.
 */
package run.halo.social.login.reconciler;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.social.login.custom.DynamicWechatDomainAuthEndpoint;
import run.halo.social.login.request.WechatworkExternalSetting;

@Slf4j
@Component
@RequiredArgsConstructor
public class ConfigMapReconciler implements Reconciler<Reconciler.Request> {
    private final ExtensionClient client;

    private static final String WECHATWORK_EXTERNAL_CONFIG_MAP_KEY =
        "social-login-wechatwork-external-app-config";
    private static final String WECHATWORK_SELF_CONFIG_MAP_KEY =
        "social-login-wechatwork-self-app-config";
    /**
     * Data key whose value holds the settings as a JSON string.
     */
    private static final String defaultGroup = "genericSocialLogin";

    @Override
    public Result reconcile(Request request) {
        // Requests for any other config map return at once, without a fetch.
        if (WECHATWORK_EXTERNAL_CONFIG_MAP_KEY.equals(request.name())
            || WECHATWORK_SELF_CONFIG_MAP_KEY.equals(request.name())) {
            client.fetch(ConfigMap.class, request.name()).ifPresentOrElse(configMap -> {
                ConfigMap cm = JsonUtils.deepCopy(configMap);
                // If this key is missing or its value is blank, the existing path map entry is
                // kept as it was.
                if (cm.getData().containsKey(defaultGroup)) {
                    String data = cm.getData().get(defaultGroup);
                    try {
                        if (StringUtils.hasText(data)) {
                            WechatworkExternalSetting wechatworkExternalSetting =
                                JsonUtils.jsonToObject(data, WechatworkExternalSetting.class);
                            // A blank domainAuthFile removes the name's entry instead of storing
                            // an empty path.
                            if (StringUtils.hasText(
                                wechatworkExternalSetting.getDomainAuthFile())) {
                                DynamicWechatDomainAuthEndpoint.putPathMap(request.name(),
                                    wechatworkExternalSetting.getDomainAuthFile());
                            } else {
                                DynamicWechatDomainAuthEndpoint.removePathMap(request.name());
                            }
                        }
                    } catch (Exception e) {
                        // JSON errors are only logged; the previous map entry stays, and no retry
                        // follows.
                        log.error("ConfigMap to JSONString error:", e);
                    }
                }
            }, () -> DynamicWechatDomainAuthEndpoint.removePathMap(request.name()));
        }
        // Same as doNotRetry: no requeue and no delay.
        return new Reconciler.Result(false, null);
    }

    /**
     * Watches every ConfigMap; the name filter lives in reconcile.
     */
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new ConfigMap())
            .build();
    }
}
