/*
 * The contract for reading, saving and clearing the store token, kept in one named secret under
 * one key.
 */
package run.halo.appstore.credential;

import reactor.core.publisher.Mono;

public interface StoreCredentialService {

    String SECRET_NAME = "halo-run-app-store-pat-secret";

    String TOKEN_KEY = "token";

    Mono<String> getToken();

    Mono<Void> saveToken(String token);

    Mono<Void> deleteToken();
}
