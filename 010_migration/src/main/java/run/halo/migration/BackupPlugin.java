/*
 * Registers the CronBackup and Synchronization extension schemes with the scheme manager when the
 * plugin starts and removes them when it stops. Startup is refused unless the license check
 * passes.
 */
package run.halo.migration;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.migration.extension.CronBackup;
import run.halo.migration.extension.Synchronization;

@Component
public class BackupPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public BackupPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        // The license check runs before any scheme is touched, so a failed check registers nothing
        // and the thrown exception aborts startup.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }
        // 先注销再注册
        unregisterScheme();
        registerScheme();
    }

    @Override
    public void stop() {
        // Stopping removes both schemes, so their types are unknown to the scheme manager until
        // the next start.
        unregisterScheme();
    }

    private void registerScheme() {
        schemeManager.register(CronBackup.class);
        schemeManager.register(Synchronization.class);
    }

    private void unregisterScheme() {
        schemeManager.unregister(Scheme.buildFromType(CronBackup.class));
        schemeManager.unregister(Scheme.buildFromType(Synchronization.class));
    }
}
