/*
 * Rewrites the sign-in, binding and unbinding URLs of auth providers owned by the
 * plugin-social-login plugin whenever any of them still starts with one of the prefixes checked
 * below. reconcile fetches the provider by request name, skips deleted ones, checks the owner
 * label and URL prefixes, then rewrites all three URLs from the provider name and saves them.
 * Every path returns doNotRetry, so a request is never requeued. setupWith registers the
 * reconciler for AuthProvider extensions.
 */
package run.halo.social.login.reconciler;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import run.halo.app.core.extension.AuthProvider;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 *
 * Processing old third-party authentication data
 *
 */
@Component
@RequiredArgsConstructor
public class AuthProviderReconciler implements Reconciler<Reconciler.Request> {
    /**
     * Used both to read the provider and to save the rewritten spec.
     */
    private final ExtensionClient client;

    /**
     * Label whose value names the owning plugin; only the value "plugin-social-login" leads to a
     * rewrite.
     */
    private static final String PLUGIN_LABEL_KEY = "plugin.halo.run/plugin-name";

    @Override
    public Result reconcile(Request request) {
        return client.fetch(AuthProvider.class, request.name())
            .map(authProvider -> {
                // Providers marked as deleted are left untouched.
                if (ExtensionUtil.isDeleted(authProvider)) {
                    return Result.doNotRetry();
                }
                // An unlabelled provider yields an empty map here, so it is simply skipped.
                Map<String, String> lables = MetadataUtil.nullSafeLabels(authProvider);
                if (lables.containsKey(PLUGIN_LABEL_KEY)) {
                    String pluginName = lables.get(PLUGIN_LABEL_KEY);
                    if (pluginName.equals("plugin-social-login")) {
                        String authenticationUrl = authProvider.getSpec().getAuthenticationUrl();
                        String binUri = authProvider.getSpec().getBindingUrl();
                        String unbindUri = authProvider.getSpec().getUnbindUrl();
                        // One matching prefix is enough to rewrite all three URLs. None of the new
                        // URLs starts with these prefixes, so reconciling the same provider again
                        // changes nothing.
                        if (authenticationUrl.startsWith("/login/social")
                            || binUri.startsWith(
                            "/apis/api.plugin.halo.run/v1alpha1/plugins/plugin-social-login")
                            || unbindUri.startsWith(
                            "/apis/api.plugin.halo.run/v1alpha1/plugins/plugin-social-login")
                        ) {
                            // For a provider named "github", sign-in and binding become
                            // /social/authorization/github and unbinding becomes
                            // /apis/uc.api.auth.halo.run/v1alpha1/user-connections/github/disconnect.
                            authProvider.getSpec()
                                .setAuthenticationUrl("/social/authorization/" + request.name());
                            authProvider.getSpec()
                                .setBindingUrl("/social/authorization/" + request.name());
                            authProvider.getSpec().setUnbindUrl(
                                "/apis/uc.api.auth.halo.run/v1alpha1/user-connections/"
                                    + request.name() + "/disconnect");
                            client.update(authProvider);
                        }
                    }
                }
                return Result.doNotRetry();
            })
            .orElseGet(Result::doNotRetry);
    }

    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new AuthProvider())
            .build();
    }
}
