/*
 * Registers LDAP form login as a Halo security web filter. The inherited AuthenticationWebFilter
 * flow matches only POST /login/ldap and turns the form's username and password into a token. It
 * hands that token to an LdapUserManager, stores the resulting context in the injected repository,
 * then runs the success or failure handler. Both handlers run the LoginHandlerEnhancer hook first
 * and only then redirect: to /uc on success, or back to the LDAP login page with an error flag on
 * failure.
 */
package run.halo.ladp.login.security;

import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.authentication.ServerFormLoginAuthenticationConverter;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.PathPatternParserServerWebExchangeMatcher;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.security.FormLoginSecurityWebFilter;
import run.halo.app.security.LoginHandlerEnhancer;

@Component
public class LdapWebFilter extends AuthenticationWebFilter implements FormLoginSecurityWebFilter {
    public LdapWebFilter(ReactiveExtensionClient client,
                         LoginHandlerEnhancer loginHandlerEnhancer,
                         ServerSecurityContextRepository securityContextRepository,
                         UserService userService,
                         ReactiveUserDetailsService userDetailsService) {
        // The manager is built here from the injected beans, so this filter owns its own instance.
        super(new LdapUserManager(client, userService, userDetailsService));
        // The authenticated context is saved through the injected repository instead of the
        // filter's own default.
        setSecurityContextRepository(securityContextRepository);
        // Reads username and password from the submitted form fields.
        setServerAuthenticationConverter(new ServerFormLoginAuthenticationConverter());
        // Any other path or method passes through this filter untouched.
        setRequiresAuthenticationMatcher(new PathPatternParserServerWebExchangeMatcher("/login/ldap", HttpMethod.POST));
        setAuthenticationSuccessHandler(new LoginSuccessHandler(loginHandlerEnhancer,
            new RedirectServerAuthenticationSuccessHandler("/uc")));
        setAuthenticationFailureHandler(new LoginFailureHandler(loginHandlerEnhancer,
            new RedirectServerAuthenticationFailureHandler("/login?method=ldap&error=invalid-credential")));
    }

    /**
     * Wraps a success handler so that the enhancer's login hook completes before the wrapped
     * handler runs.
     */
    public static class LoginSuccessHandler implements ServerAuthenticationSuccessHandler {
        private final ServerAuthenticationSuccessHandler defaultHandler;
        private final LoginHandlerEnhancer loginHandlerEnhancer;

        public LoginSuccessHandler(LoginHandlerEnhancer loginHandlerEnhancer,
                                   ServerAuthenticationSuccessHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
            this.loginHandlerEnhancer = loginHandlerEnhancer;
        }

        @Override
        public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange,
                                                  Authentication authentication) {
            // then subscribes to the redirect only after onLoginSuccess completes; if the hook
            // errors, no redirect is sent.
            return loginHandlerEnhancer.onLoginSuccess(
                webFilterExchange.getExchange(), authentication
            ).then(defaultHandler.onAuthenticationSuccess(webFilterExchange, authentication));
        }
    }

    /**
     * Wraps failures the same way: the enhancer is told of the exception before the failure
     * redirect.
     */
    public static class LoginFailureHandler implements ServerAuthenticationFailureHandler {
        private final ServerAuthenticationFailureHandler defaultHandler;
        private final LoginHandlerEnhancer loginHandlerEnhancer;

        public LoginFailureHandler(LoginHandlerEnhancer loginHandlerEnhancer,
                                   ServerAuthenticationFailureHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
            this.loginHandlerEnhancer = loginHandlerEnhancer;
        }

        @Override
        public Mono<Void> onAuthenticationFailure(WebFilterExchange webFilterExchange,
                                                  AuthenticationException exception) {
            // As on success, an error from onLoginFailure skips the redirect.
            return loginHandlerEnhancer.onLoginFailure(
                webFilterExchange.getExchange(), exception
            ).then(defaultHandler.onAuthenticationFailure(webFilterExchange, exception));
        }
    }
}
