package run.halo.doc.utils;

import java.security.Principal;

import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

/**
 * Reads the signed-in user.
 */
public final class PrincipalUtils {

    private PrincipalUtils() {
    }

    /**
     * The name of the signed-in user; empty when there is none.
     */
    public static Mono<String> currentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .map(Principal::getName);
    }
}
