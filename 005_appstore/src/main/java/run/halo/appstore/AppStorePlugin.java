package run.halo.appstore;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.appstore.license.Activation;
import run.halo.appstore.license.ActivationLicenseManager;
import run.halo.appstore.license.Licenses;

/**
 * The app store module: registers the Activation kind and hands the plugins their licence codes
 * through {@link Licenses} while it runs.
 */
@Component
public class AppStorePlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    private final ActivationLicenseManager licenseManager;

    public AppStorePlugin(PluginContext pluginContext, SchemeManager schemeManager,
        ActivationLicenseManager licenseManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.licenseManager = licenseManager;
    }

    @Override
    public void start() {
        schemeManager.register(Activation.class);
        Licenses.setLicenseManager(licenseManager);
    }

    @Override
    public void stop() {
        Licenses.setLicenseManager(null);
        schemeManager.unregister(Scheme.buildFromType(Activation.class));
    }
}
