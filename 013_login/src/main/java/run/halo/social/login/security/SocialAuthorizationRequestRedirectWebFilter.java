/*
 * Starts the social OAuth2 authorization flow. Requests to /social/authorization/{registrationId}
 * are matched and handed to Spring's OAuth2AuthorizationRequestRedirectWebFilter, which redirects
 * the browser to the provider. The authorization request is built by a resolver that receives the
 * configuration's client registrations, this matcher and the extension client.
 */
package run.halo.social.login.security;

import org.springframework.security.oauth2.client.web.server.OAuth2AuthorizationRequestRedirectWebFilter;
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.security.HttpBasicSecurityWebFilter;
import run.halo.social.login.security.configuration.SocialLoginConfiguration;
import run.halo.social.login.security.resolver.SocialServerOauth2AuthorizationRequestResolver;

@Component
public class SocialAuthorizationRequestRedirectWebFilter implements
    HttpBasicSecurityWebFilter {

    private final WebFilter delegate;

    /**
     * Name of the path variable holding the registration id, used as the placeholder in the
     * pattern below; e.g. /social/authorization/abc carries abc.
     */
    static final String DEFAULT_REGISTRATION_ID_URI_VARIABLE_NAME = "registrationId";

    static final String DEFAULT_AUTHORIZATION_REQUEST_PATTERN =
        "/social/authorization/{" + DEFAULT_REGISTRATION_ID_URI_VARIABLE_NAME + "}";


    public SocialAuthorizationRequestRedirectWebFilter(SocialLoginConfiguration configuration,
        ReactiveExtensionClient client) {

        // Built once here and passed with the configuration to the resolver inside the delegate.
        var matcher =
            new PathPatternParserServerWebExchangeMatcher(DEFAULT_AUTHORIZATION_REQUEST_PATTERN);
        this.delegate = createDelegate(configuration, matcher, client);
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // The delegate handles matched authorization paths; requests on other paths go on down the
        // chain.
        return this.delegate.filter(exchange, chain);
    }


    private static OAuth2AuthorizationRequestRedirectWebFilter createDelegate(
        SocialLoginConfiguration configuration,
        ServerWebExchangeMatcher matcher,
        ReactiveExtensionClient client) {

        var resolver = new SocialServerOauth2AuthorizationRequestResolver(
            configuration.getClientRegistrationRepository(), matcher, client);

        return new OAuth2AuthorizationRequestRedirectWebFilter(resolver);
    }


}
