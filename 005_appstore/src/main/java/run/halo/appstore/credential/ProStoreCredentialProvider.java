/*
 * Supplies an optional store credential; an empty Mono means none is available.
 */
package run.halo.appstore.credential;

import reactor.core.publisher.Mono;

public interface ProStoreCredentialProvider {

    Mono<String> getCredential();
}
