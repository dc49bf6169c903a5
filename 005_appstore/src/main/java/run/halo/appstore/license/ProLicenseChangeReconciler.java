/*
 * Reacts to changes in Pro activations by resetting the status of each Store activation whose
 * source is the changed Pro activation. The controller watches the Pro activation type and skips
 * the full sync at startup, so only real changes trigger it.
 */
package run.halo.appstore.license;

import java.util.Objects;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

/**
 * Update related activations when Pro activation changes.
 */
class ProLicenseChangeReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    ProLicenseChangeReconciler(ExtensionClient client) {
        this.client = client;
    }

    @Override
    public Result reconcile(Request request) {
        // Matches Store activations whose source is pro_activation and whose Pro activation name
        // equals the request's name.
        client.list(Activation.class,
                activation -> Activation.Source.pro_activation.equals(activation.getSpec().getSource())
                    && Objects.equals(request.name(), activation.getSpec().getProActivationName()),
                null)
            .forEach(activation -> {
                // A new empty status throws away the earlier result, so that result is no longer
                // shown against a Pro license that has changed.
                activation.setStatus(new Activation.Status());
                client.update(activation);
            });
        // No retry is requested, even after the updates.
        return Result.doNotRetry();
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new run.halo.app.license.Activation())
            .syncAllOnStart(false)
            .build();
    }
}
