/*
 * Reads Pro activations through the reactive extension client and never modifies them.
 */
package run.halo.appstore.license;

import java.util.Objects;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Read-only service for Pro activations.
 */
public class ProActivationServiceImpl implements ProActivationService {

    private final ReactiveExtensionClient client;

    public ProActivationServiceImpl(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<run.halo.app.license.Activation> getActiveProActivation() {
        // Lists every Pro activation and keeps the first one, in listing order, whose status state
        // is active. The result completes empty when no activation is active.
        return client.list(run.halo.app.license.Activation.class, null, null)
            .filter(activation -> Objects.equals(run.halo.app.license.Activation.State.active,
                activation.getStatus().getState()))
            .next();
    }

    @Override
    public Mono<run.halo.app.license.Activation> getProActivation(String name) {
        // Fetches by name; ProActivationReconciler treats an empty result as not activated.
        return client.fetch(run.halo.app.license.Activation.class, name);
    }
}
