/*
 * Supplies the Pro status that StoreLicenseService passes on unchanged.
 */
package run.halo.appstore.license;

import reactor.core.publisher.Mono;

public interface ProLicenseStatusProvider {
    Mono<ProLicenseStatus> getStatus();
}
