package run.halo.social.login.security.client.converter;

import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.server.ServerOAuth2AuthorizationCodeAuthenticationTokenConverter;

/**
 * Turns a provider's callback (code and state) into an authorization code token, with the
 * authorization request that the redirect saved in the session; a callback whose state matches
 * no saved request is refused.
 */
public class SocialAuthorizationCodeAuthenticationTokenConverter
    extends ServerOAuth2AuthorizationCodeAuthenticationTokenConverter {

    public SocialAuthorizationCodeAuthenticationTokenConverter(
        ReactiveClientRegistrationRepository clientRegistrationRepository) {
        super(clientRegistrationRepository);
    }
}
