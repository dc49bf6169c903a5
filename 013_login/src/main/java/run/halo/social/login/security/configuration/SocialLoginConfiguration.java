/*
 * Builds the OAuth2 login collaborators for social login once, when the configuration object is
 * constructed, and exposes them through Lombok getters. The constructor first stores the injected
 * extension client, external URL supplier and login enhancer. It then uses the inner Initializer,
 * whose methods read those outer fields, to create a path matcher, a client registration
 * repository, an authorized-client service and a repository wrapping such a service. The request
 * cache starts as a session-backed cache and is replaced only when a ServerRequestCache bean is
 * available.
 */
package run.halo.social.login.security.configuration;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.server.AuthenticatedPrincipalServerOAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.client.web.server.ServerOAuth2AuthorizedClientRepository;
import org.springframework.security.web.server.savedrequest.ServerRequestCache;
import org.springframework.security.web.server.savedrequest.WebSessionServerRequestCache;
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.security.LoginHandlerEnhancer;
import run.halo.social.login.security.client.registration.SocialClientRegistrationRepository;
import run.halo.social.login.security.service.DefaultSocialAuthorizedClientService;

/**
 * Lombok generates a getter for every field, including the mutable requestCache.
 */
@Getter
@Configuration
@EnableAsync
public class SocialLoginConfiguration {

    private final ServerWebExchangeMatcher authenticationMatcher;
    private final ServerOAuth2AuthorizedClientRepository authorizedClientRepository;
    private final ReactiveClientRegistrationRepository clientRegistrationRepository;

    private final ReactiveOAuth2AuthorizedClientService authorizedClientService;

    private final ReactiveExtensionClient extensionClient;

    private final LoginHandlerEnhancer loginHandlerEnhancer;

    /**
     * Session-backed default, kept whenever the optional setter below is never called.
     */
    private ServerRequestCache requestCache = new WebSessionServerRequestCache();

    private final ExternalUrlSupplier externalUrlSupplier;

    public SocialLoginConfiguration(ReactiveExtensionClient extensionClient,
                                    LoginHandlerEnhancer loginHandlerEnhancer,
                                    ExternalUrlSupplier externalUrlSupplier) {
        // These assignments must come before the Initializer is used, because its factory methods
        // read extensionClient and externalUrlSupplier from this instance and would otherwise
        // receive nulls.
        this.extensionClient = extensionClient;
        this.externalUrlSupplier = externalUrlSupplier;
        this.loginHandlerEnhancer = loginHandlerEnhancer;

        var initializer = new Initializer();
        this.authenticationMatcher = initializer.getAuthenticationMatcher();
        this.authorizedClientRepository = initializer.getAuthorizedClientRepository();
        this.clientRegistrationRepository = initializer.getClientRegistrationRepository();
        this.authorizedClientService = initializer.getAuthorizedClientService();
    }

    /**
     * With required set to false, Spring skips this setter when no ServerRequestCache bean exists,
     * leaving the session-backed default in place.
     */
    @Autowired(required = false)
    public void setRequestCache(ServerRequestCache requestCache) {
        this.requestCache = requestCache;
    }


    /**
     * Get redirect request matcher, when user click "icon image" to send request to server, we will intercept this request.
     */
    class Initializer {
        ServerWebExchangeMatcher getAuthenticationMatcher() {
            return createAttemptAuthenticationRequestMatcher();
        }

        /**
         * The pattern captures the last path segment as the registration_id variable, so a request
         * to /login/social/code/abc matches with registration_id = "abc".
         */
        ServerWebExchangeMatcher createAttemptAuthenticationRequestMatcher() {
            // authorization request(redirect url)
            return new PathPatternParserServerWebExchangeMatcher(
                    "/login/social/code/{" + "registration_id" + "}");
        }

        ReactiveClientRegistrationRepository getClientRegistrationRepository() {
            return new SocialClientRegistrationRepository(extensionClient, externalUrlSupplier);
        }

        /**
         * Builds its own fresh service through getAuthorizedClientService, so the stored
         * repository and the stored authorizedClientService field are separate service objects.
         */
        ServerOAuth2AuthorizedClientRepository getAuthorizedClientRepository() {
            var authorizedClientService = getAuthorizedClientService();
            return new AuthenticatedPrincipalServerOAuth2AuthorizedClientRepository(
                    authorizedClientService);
        }

        /**
         * Each call creates a new service together with a new registration repository, so no
         * instance is shared between calls.
         */
        ReactiveOAuth2AuthorizedClientService getAuthorizedClientService() {

            return new DefaultSocialAuthorizedClientService(extensionClient,
                getClientRegistrationRepository());
        }

    }

}
