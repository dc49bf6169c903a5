package run.halo.app.infra;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Platform stand-in: the external URL from halo.external-url.
 */
@Component
public class DefaultExternalUrlSupplier implements ExternalUrlSupplier {

    private final URL externalUrl;

    public DefaultExternalUrlSupplier(@Value("${halo.external-url:}") String externalUrl)
        throws MalformedURLException {
        this.externalUrl = StringUtils.hasText(externalUrl) ? URI.create(externalUrl).toURL()
            : null;
    }

    @Override
    public URL getRaw() {
        return externalUrl;
    }

    @Override
    public URL getURL(ServerHttpRequest request) {
        if (externalUrl != null) {
            return externalUrl;
        }
        try {
            return request.getURI().resolve("/").toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
