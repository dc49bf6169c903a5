package run.halo.app.infra;

import java.net.URI;
import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Platform stand-in: makes a site-relative link absolute with the external URL, when one is set.
 */
@Component
@RequiredArgsConstructor
public class ExternalLinkProcessor {

    private final ExternalUrlSupplier externalUrlSupplier;

    public String processLink(String link) {
        var externalUrl = externalUrlSupplier.getRaw();
        if (link == null || externalUrl == null || URI.create(link).isAbsolute()) {
            return link;
        }
        return URI.create(externalUrl.toString()).resolve(link).toString();
    }
}
