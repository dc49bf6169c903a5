package run.halo.app.security.profile;

import java.net.URI;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in: the steps a signed-in user goes through to complete the profile. The phone
 * is the only step here, so after it the user goes to the home page.
 */
@Component
public class ProfileCompletionFlow {

    public Mono<URI> getRedirectUri(String username, ServerWebExchange exchange) {
        return Mono.just(URI.create("/"));
    }
}
