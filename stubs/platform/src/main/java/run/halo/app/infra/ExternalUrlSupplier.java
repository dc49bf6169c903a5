package run.halo.app.infra;

import java.net.URL;
import org.springframework.http.server.reactive.ServerHttpRequest;

/**
 * Platform stand-in: the URL the site is reached at.
 */
public interface ExternalUrlSupplier {

    /**
     * The configured external URL (halo.external-url), or null when none is set.
     */
    URL getRaw();

    /**
     * The configured external URL, else the one the request came in on.
     */
    URL getURL(ServerHttpRequest request);
}
