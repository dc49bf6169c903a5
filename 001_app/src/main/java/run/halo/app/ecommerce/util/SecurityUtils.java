package run.halo.app.ecommerce.util;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

/**
 * The signed-in user of the current request.
 */
public enum SecurityUtils {
    ;

    /**
     * Whether a user (not the anonymous one) is signed in.
     */
    public static Mono<Boolean> isAuthenticated() {
        return authentication()
            .map(authentication -> authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken))
            .defaultIfEmpty(false);
    }

    /**
     * The name of the signed-in user; empty when nobody is signed in.
     */
    public static Mono<String> currentUsername() {
        return isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignored -> authentication())
            .map(Authentication::getName);
    }

    private static Mono<Authentication> authentication() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication);
    }
}
