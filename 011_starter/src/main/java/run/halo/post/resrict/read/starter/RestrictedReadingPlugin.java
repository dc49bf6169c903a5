package run.halo.post.resrict.read.starter;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;
import run.halo.post.resrict.read.starter.extension.CommentRecord;
import run.halo.post.resrict.read.starter.extension.LoginRecord;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;

/**
 * The restricted-reading plugin: registers its record and provider kinds on start and removes
 * them on stop.
 */
@Component
public class RestrictedReadingPlugin extends BasePlugin {


    private final SchemeManager schemeManager;

    public RestrictedReadingPlugin(PluginContext pluginContext, SchemeManager schemeManager) {
        super(pluginContext);
        this.schemeManager = schemeManager;
    }

    @Override
    public void start() {
        schemeManager.register(AnswerRecord.class);
        schemeManager.register(CommentRecord.class);
        schemeManager.register(LoginRecord.class);
        schemeManager.register(PayOrderRecord.class);
        schemeManager.register(PayProviderSetting.class);
        schemeManager.register(ScanCodeRecord.class);
    }

    @Override
    public void stop() {
        schemeManager.unregister(Scheme.buildFromType(AnswerRecord.class));
        schemeManager.unregister(Scheme.buildFromType(CommentRecord.class));
        schemeManager.unregister(Scheme.buildFromType(LoginRecord.class));
        schemeManager.unregister(Scheme.buildFromType(PayOrderRecord.class));
        schemeManager.unregister(Scheme.buildFromType(PayProviderSetting.class));
        schemeManager.unregister(Scheme.buildFromType(ScanCodeRecord.class));
    }
}
