package run.halo.app.extension.controller;

import java.util.ArrayList;
import java.util.List;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import run.halo.app.extension.ExtensionStore;

/**
 * Platform stand-in: sets up and starts a controller for every Reconciler bean of the server,
 * and, through the plugin host, of each started plugin.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ControllerManager {

    private final ExtensionStore store;

    @SuppressWarnings("unchecked")
    public List<Controller> start(ApplicationContext context) {
        List<Controller> controllers = new ArrayList<>();
        for (Reconciler<?> reconciler : context.getBeansOfType(Reconciler.class).values()) {
            var typed = (Reconciler<Reconciler.Request>) reconciler;
            Controller controller = typed.setupWith(new ControllerBuilder(typed, store));
            controller.start();
            controllers.add(controller);
            log.info("Started controller {}", controller.getName());
        }
        return controllers;
    }

    @EventListener
    public void onReady(ApplicationReadyEvent event) {
        start(event.getApplicationContext());
    }
}
