package run.halo.app.security;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: what the platform does after a sign-in by any method succeeds or fails.
 */
public interface LoginHandlerEnhancer {

    Mono<Void> onLoginSuccess(ServerWebExchange exchange, Authentication authentication);

    Mono<Void> onLoginFailure(ServerWebExchange exchange, AuthenticationException exception);
}
