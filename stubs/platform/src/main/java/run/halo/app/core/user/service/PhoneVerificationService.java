package run.halo.app.core.user.service;

import reactor.core.publisher.Mono;

/**
 * Platform stand-in: sends phone verification codes and keeps them under a token.
 */
public interface PhoneVerificationService {

    /**
     * Sends a new code to the phone.
     *
     * @return the token under which the code is kept
     */
    Mono<String> sendVerificationCode(String phone);

    /**
     * The phone and code kept under the token; empty when unknown or expired.
     */
    Mono<PhoneCodeToken> getCodeToken(String token);

    Mono<Void> removeCodeToken(String token);
}
