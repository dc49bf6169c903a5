package run.halo.app.license;

import java.util.Optional;
import reactor.core.publisher.Mono;

/**
 * Hands out the licence code of a product.
 */
public interface LicenseManager {

    Mono<String> getLicenseCodeMono(String productName);

    Optional<String> getLicenseCode(String productName);
}
