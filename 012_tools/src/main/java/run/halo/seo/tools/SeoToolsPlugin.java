package run.halo.seo.tools;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.seo.tools.extension.CrawlRecord;

/**
 * The seo-tools plugin: registers CrawlRecord on start and removes it on stop; its scheduled
 * jobs (backups, retention, compaction, push-record cleanup) run while it is started.
 */
@Component
@EnableScheduling
public class SeoToolsPlugin extends BasePlugin {

    private final SchemeManager schemeManager;

    public SeoToolsPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(CrawlRecord.class);
    }

    @Override
    public void stop() {
        schemeManager.unregister(Scheme.buildFromType(CrawlRecord.class));
    }
}
