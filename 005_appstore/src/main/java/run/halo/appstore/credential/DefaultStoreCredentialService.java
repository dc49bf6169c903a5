/*
 * Keeps the store access token in one Secret, found by the shared fixed name, under one
 * string-data key. Reads return the trimmed token only when the secret exists, is not marked
 * deleted and holds non-blank text. Saves update that secret, or create it when it is absent.
 * Deletes empty its data but keep the secret.
 */
package run.halo.appstore.credential;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;

@Component
class DefaultStoreCredentialService implements StoreCredentialService {

    private final ReactiveExtensionClient client;

    DefaultStoreCredentialService(ReactiveExtensionClient client) {
        this.client = client;
    }

    @Override
    public Mono<String> getToken() {
        // Completes empty rather than with an error when the secret is missing, marked deleted,
        // has no string data or no token key, or holds only whitespace, so callers see all of
        // these as "no token".
        return client.fetch(Secret.class, SECRET_NAME)
            .filter(secret -> !ExtensionUtil.isDeleted(secret))
            .filter(secret -> secret.getStringData() != null)
            .mapNotNull(secret -> secret.getStringData().get(TOKEN_KEY))
            .map(String::trim)
            .filter(StringUtils::hasText);
    }

    @Override
    public Mono<Void> saveToken(String token) {
        // Trimming before storage means a later read returns the same text; a null token fails
        // here with a NullPointerException, before any fetch.
        var normalizedToken = token.trim();
        return client.fetch(Secret.class, SECRET_NAME)
            .flatMap(secret -> updateSecret(secret, normalizedToken))
            .switchIfEmpty(Mono.defer(() -> client.create(createSecret(normalizedToken))))
            .then();
    }

    @Override
    public Mono<Void> deleteToken() {
        return client.fetch(Secret.class, SECRET_NAME)
            .flatMap(secret -> {
                // The secret stays in place with empty data, so getToken then completes empty; an
                // absent secret leaves nothing to do.
                secret.setStringData(Map.of());
                return client.update(secret);
            })
            .then();
    }

    private Mono<Secret> updateSecret(Secret secret, String token) {
        // Replaces the whole string-data map, so any other keys the secret held are dropped.
        secret.setStringData(Map.of(TOKEN_KEY, token));
        return client.update(secret);
    }

    private Secret createSecret(String token) {
        var secret = new Secret();

        var metadata = new Metadata();
        metadata.setName(SECRET_NAME);
        secret.setMetadata(metadata);

        secret.setType("Opaque");
        secret.setStringData(Map.of(TOKEN_KEY, token));
        return secret;
    }
}
