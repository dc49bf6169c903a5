package run.halo.app.security;

import org.springframework.web.server.WebFilter;

/**
 * Platform stand-in: a filter that signs users in, run at the authentication place of the
 * security chain.
 */
public interface AuthenticationSecurityWebFilter extends WebFilter {
}
