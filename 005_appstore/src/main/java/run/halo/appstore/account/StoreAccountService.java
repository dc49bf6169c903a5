/*
 * Reads, validates and stores the Store token. getCurrentAccount loads the saved token from
 * StoreCredentialService and asks StoreClient for the matching account, then maps the outcome to a
 * BOUND, INVALID or UNBOUND response. setToken normalizes the input and checks it with the Store
 * before saving. Because the save runs inside flatMap, a token the Store rejects is never
 * persisted.
 */
package run.halo.appstore.account;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.appstore.client.InvalidStoreCredentialException;
import run.halo.appstore.client.StoreAccount;
import run.halo.appstore.client.StoreBadResponseException;
import run.halo.appstore.client.StoreClient;
import run.halo.appstore.credential.StoreCredentialService;
import run.halo.appstore.problem.AppStoreExceptions;

@Service
public class StoreAccountService {

    /**
     * Upper bound on the token length in characters, applied after trimming.
     */
    static final int MAX_TOKEN_LENGTH = 4096;

    private final StoreCredentialService credentialService;
    private final StoreClient storeClient;

    public StoreAccountService(StoreCredentialService credentialService,
        StoreClient storeClient) {
        this.credentialService = credentialService;
        this.storeClient = storeClient;
    }

    /**
     * When no token is saved, the outer Mono is empty and defaultIfEmpty yields UNBOUND. When the
     * Store sends no account, the empty reply becomes a bad-response error. Only
     * InvalidStoreCredentialException is turned into INVALID, and other errors propagate.
     */
    public Mono<StoreAccountResponse> getCurrentAccount() {
        return credentialService.getToken()
            .flatMap(token -> storeClient.getCurrentAccount(token)
                .switchIfEmpty(Mono.error(new StoreBadResponseException()))
                .map(StoreAccountService::toBoundResponse)
                .onErrorResume(InvalidStoreCredentialException.class,
                    error -> Mono.just(StoreAccountResponse.invalid())))
            .defaultIfEmpty(StoreAccountResponse.unbound());
    }

    /**
     * defer makes normalization failures error signals at subscription rather than exceptions
     * thrown by the call. A 409 from saving becomes StoreCredentialConflictException. A credential
     * rejection is not mapped to INVALID here.
     */
    public Mono<StoreAccountResponse> setToken(String token) {
        return Mono.defer(() -> {
            var normalizedToken = normalizeToken(token);
            return storeClient.getCurrentAccount(normalizedToken)
                .switchIfEmpty(Mono.error(new StoreBadResponseException()))
                .flatMap(account -> credentialService.saveToken(normalizedToken)
                    .onErrorMap(StoreAccountService::isConflict,
                        error -> new StoreCredentialConflictException())
                    .thenReturn(toBoundResponse(account)));
        });
    }

    public Mono<Void> deleteToken() {
        return credentialService.deleteToken();
    }

    /**
     * CR and LF are checked before trimming, so "abc\n" is rejected, while "  abc  " becomes
     * "abc". After trimming, an empty result or one longer than 4096 characters is also rejected.
     */
    private static String normalizeToken(String token) {
        if (token == null || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            throw invalidTokenInput();
        }
        var normalizedToken = token.trim();
        if (!StringUtils.hasText(normalizedToken) || normalizedToken.length() > MAX_TOKEN_LENGTH) {
            throw invalidTokenInput();
        }
        return normalizedToken;
    }

    private static ServerWebInputException invalidTokenInput() {
        return AppStoreExceptions.badRequest(
            "The Store credential input is invalid.",
            "problemDetail.appstore.account.credential.invalid"
        );
    }

    /**
     * Matches any ResponseStatusException whose status code is 409, whatever its subclass.
     */
    private static boolean isConflict(Throwable error) {
        return error instanceof ResponseStatusException responseError
            && responseError.getStatusCode().value() == 409;
    }

    /**
     * Copies only the name, display name and avatar from the Store account.
     */
    private static StoreAccountResponse toBoundResponse(StoreAccount account) {
        return StoreAccountResponse.bound(new StoreAccountSummary(
            account.name(), account.displayName(), account.avatar()));
    }
}
