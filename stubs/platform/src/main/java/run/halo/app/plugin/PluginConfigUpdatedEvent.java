package run.halo.app.plugin;

import org.springframework.context.ApplicationEvent;

/**
 * Platform stand-in: told to a started plugin when its settings ConfigMap changes.
 */
public class PluginConfigUpdatedEvent extends ApplicationEvent {

    public PluginConfigUpdatedEvent(Object source) {
        super(source);
    }
}
