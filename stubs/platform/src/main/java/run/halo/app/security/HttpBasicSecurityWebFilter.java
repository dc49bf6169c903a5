package run.halo.app.security;

import org.springframework.web.server.WebFilter;

/**
 * Platform stand-in: a filter that joins the security chain at the HTTP Basic place.
 */
public interface HttpBasicSecurityWebFilter extends WebFilter {
}
