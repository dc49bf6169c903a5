package run.halo.app.security.authentication.phone;

import org.springframework.security.core.userdetails.UserDetails;

import reactor.core.publisher.Mono;

/**
 * Finds the user who owns a phone number, for the phone sign-in.
 */
public interface PhoneUserDetailsService {

    /**
     * The details of the user whose spec.phone is the given number; empty when none.
     */
    Mono<UserDetails> findByPhone(String phone);
}
