package run.halo.social.login.security.client.converter;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.server.ServerOAuth2AuthorizationCodeAuthenticationTokenConverter;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.web.server.ServerWebExchange;
import reactor.core.publisher.Mono;

/**
 * Turns a provider's callback (code and state) into an authorization code token, with the
 * authorization request that the redirect saved in the session. A callback whose state matches
 * no saved request is refused as a failed sign-in.
 */
public class SocialAuthorizationCodeAuthenticationTokenConverter
    extends ServerOAuth2AuthorizationCodeAuthenticationTokenConverter {

    public SocialAuthorizationCodeAuthenticationTokenConverter(
        ReactiveClientRegistrationRepository clientRegistrationRepository) {
        super(clientRegistrationRepository);
    }

    @Override
    public Mono<Authentication> convert(ServerWebExchange exchange) {
        return super.convert(exchange).onErrorMap(OAuth2AuthorizationException.class,
            e -> new OAuth2AuthenticationException(e.getError(), e.getError().toString()));
    }
}
