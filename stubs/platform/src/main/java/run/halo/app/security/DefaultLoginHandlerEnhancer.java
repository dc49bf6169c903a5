package run.halo.app.security;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: records each sign-in and each refused one in the log, with the path it came
 * in on.
 */
@Slf4j
@Component
public class DefaultLoginHandlerEnhancer implements LoginHandlerEnhancer {

    @Override
    public Mono<Void> onLoginSuccess(ServerWebExchange exchange, Authentication authentication) {
        return Mono.fromRunnable(() -> log.info("User {} signed in through {}",
            authentication.getName(), exchange.getRequest().getPath()));
    }

    @Override
    public Mono<Void> onLoginFailure(ServerWebExchange exchange,
        AuthenticationException exception) {
        return Mono.fromRunnable(() -> log.info("Sign-in through {} refused: {}",
            exchange.getRequest().getPath(), exception.getMessage()));
    }
}
