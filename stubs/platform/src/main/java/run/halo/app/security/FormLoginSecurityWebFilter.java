package run.halo.app.security;

import org.springframework.web.server.WebFilter;

/**
 * Platform stand-in: a filter that joins the security chain at the form-login place.
 */
public interface FormLoginSecurityWebFilter extends WebFilter {
}
