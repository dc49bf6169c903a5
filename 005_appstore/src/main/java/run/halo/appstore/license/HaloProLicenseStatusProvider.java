/*
 * Summarises the host's pro license state from its Activation resources. Activations not marked
 * deleted are collected, and the first active one is chosen, else the first in list order. Its
 * name, state name and expiry are reported with available set to true.
 */
package run.halo.appstore.license;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.exception.SchemeNotFoundException;

class HaloProLicenseStatusProvider implements ProLicenseStatusProvider {

    private final ReactiveExtensionClient extensionClient;

    HaloProLicenseStatusProvider(ReactiveExtensionClient extensionClient) {
        this.extensionClient = extensionClient;
    }

    @Override
    public Mono<ProLicenseStatus> getStatus() {
        return extensionClient.list(run.halo.app.license.Activation.class, null, null)
                .filter(activation -> !ExtensionUtil.isDeleted(activation))
                .collectList()
                .map(activations -> {
                    // With activations [inactive X, active Y], Y is chosen; with only [inactive
                    // X], X is still reported so its state stays visible.
                    var selected = activations.stream()
                            .filter(activation -> activation.getStatus() != null
                                    && activation.getStatus().getState()
                                    == run.halo.app.license.Activation.State.active)
                            .findFirst()
                            .orElse(activations.isEmpty() ? null : activations.getFirst());
                    if (selected == null) {
                        // The API exists but nothing is activated, so pro is available but no
                        // details are given.
                        return new ProLicenseStatus(true, null, null, null);
                    }
                    var status = selected.getStatus();
                    return new ProLicenseStatus(
                            true,
                            selected.getMetadata().getName(),
                            status == null || status.getState() == null ? null : status.getState().name(),
                            status == null ? null : status.getExpiresAt()
                    );
                })
                .onErrorResume(SchemeNotFoundException.class,
                        exception -> Mono.just(new ProLicenseStatus(false, null, null, null)));
    }
}
