/*
 * Derives a store credential from the first active license activation. Activations are ordered by
 * metadata name, so the choice is repeatable. The activation code must be non-blank and on a
 * single line; it is trimmed, stripped of '=' characters and given a fixed prefix. When the
 * Activation kind is not registered, the result is empty rather than an error.
 */
package run.halo.appstore.credential;

import java.util.Comparator;
import java.util.Objects;

import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.exception.SchemeNotFoundException;
import run.halo.app.license.Activation;

class HaloProStoreCredentialProvider implements ProStoreCredentialProvider {

    private final ReactiveExtensionClient client;

    HaloProStoreCredentialProvider(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<String> getCredential() {
        // A null selector lists every activation. Sorting by name means that with two active ones
        // named "a" and "b", "a" is used.
        return this.client.list(Activation.class, null,
                Comparator.comparing(activation -> activation.getMetadata().getName()))
            .filter(activation -> !ExtensionUtil.isDeleted(activation))
            .filter(activation -> activation.getStatus() != null
                && Objects.equals(Activation.State.active, activation.getStatus().getState()))
            .next()
            .flatMap(this::credentialFrom)
            .onErrorResume(SchemeNotFoundException.class, error -> Mono.empty());
    }

    private Mono<String> credentialFrom(Activation activation) {
        var activationCode = activation.getStatus().getActivationCode();
        // Carriage returns and line feeds are checked before trimming, so even a trailing newline
        // is rejected.
        if (!StringUtils.hasText(activationCode)
            || activationCode.indexOf('\r') >= 0
            || activationCode.indexOf('\n') >= 0) {
            return Mono.error(new InvalidProCredentialException());
        }
        // For example, " AbC== " becomes "AbC", which gives "lxl_AbC". A code made only of '='
        // ends up blank and is rejected below.
        var key = activationCode.trim().replace("=", "");
        if (!StringUtils.hasText(key)) {
            return Mono.error(new InvalidProCredentialException());
        }
        return Mono.just("lxl_" + key);
    }
}
