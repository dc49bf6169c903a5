/*
 * Plugin lifecycle that refuses to start unless the license check passes. It then registers three
 * extension schemes with the scheme manager on start and unregisters the same three on stop.
 */
package run.halo.social.login;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.social.login.extension.AuthorizedClient;
import run.halo.social.login.extension.SocialClientRegistration;
import run.halo.social.login.extension.WechatWorkSuiteToken;

@Component
public class SocialLoginPlugin extends BasePlugin {
    private final SchemeManager schemeManager;

    public SocialLoginPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        // The check runs before any registration, so a failed license registers nothing, and the
        // exception aborts startup.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }
        schemeManager.register(AuthorizedClient.class);
        schemeManager.register(SocialClientRegistration.class);
        schemeManager.register(WechatWorkSuiteToken.class);
    }

    @Override
    public void stop() {
        // Each scheme is rebuilt from its class because unregister takes a Scheme rather than a
        // type.
        schemeManager.unregister(Scheme.buildFromType(AuthorizedClient.class));
        schemeManager.unregister(Scheme.buildFromType(SocialClientRegistration.class));
        schemeManager.unregister(Scheme.buildFromType(WechatWorkSuiteToken.class));
    }
}
