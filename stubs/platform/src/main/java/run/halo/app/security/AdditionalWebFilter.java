package run.halo.app.security;

import org.springframework.core.Ordered;
import org.springframework.web.server.WebFilter;

/**
 * Platform stand-in: a filter of the server or a started plugin that joins the security filter
 * chain, in the order it gives.
 */
public interface AdditionalWebFilter extends WebFilter, Ordered {
}
