package run.halo.maxkb;

import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import run.halo.app.plugin.PluginConfigUpdatedEvent;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.maxkb.record.BaseSetting;
import run.halo.maxkb.record.DisplaySetting;
import run.halo.maxkb.record.SyncSetting;

/**
 * Keeps the setting groups base, sync and display in memory, read at start and again on each
 * change of the settings, so that they can be read without blocking. A group not set yet reads
 * as empty (every switch off).
 */
@Component
@RequiredArgsConstructor
public class MaxKBConfigGetterImpl implements MaxKBConfigGetter, InitializingBean {

    private final ReactiveSettingFetcher settingFetcher;

    private final AtomicReference<BaseSetting> baseSetting =
        new AtomicReference<>(new BaseSetting(null, null, null, null, null));

    private final AtomicReference<SyncSetting> syncSetting =
        new AtomicReference<>(new SyncSetting(false, false, false));

    private final AtomicReference<DisplaySetting> displaySetting =
        new AtomicReference<>(new DisplaySetting(null, false, null));

    @Override
    public void afterPropertiesSet() {
        refresh();
    }

    @EventListener(PluginConfigUpdatedEvent.class)
    public void refresh() {
        settingFetcher.fetch("base", BaseSetting.class).subscribe(baseSetting::set);
        settingFetcher.fetch("sync", SyncSetting.class).subscribe(syncSetting::set);
        settingFetcher.fetch("display", DisplaySetting.class).subscribe(displaySetting::set);
    }

    @Override
    public BaseSetting getBaseConfig() {
        return baseSetting.get();
    }

    @Override
    public SyncSetting getSyncSetting() {
        return syncSetting.get();
    }

    @Override
    public DisplaySetting getDisplaySetting() {
        return displaySetting.get();
    }
}
