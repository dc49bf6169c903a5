package run.halo.appstore.license;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface LicenseService {
    Flux<License> listActiveLicenses(String appName);

    Mono<Void> reportLicense(Activation activation);

    /**
     * Generate a license device code.
     *
     * @param appName is application name
     * @return a device code
     */
    Mono<String> generateLicenseCode(String appName);

    /**
     * Delete the fingerprint registered on the current instance from the Store usage stats.
     */
    Mono<LicenseUsageDeletionResult> deleteCurrentLicenseUsage(String appName);

    Mono<Boolean> validateOfflineLicenseData(LicenseData licenseData);

    Mono<LicenseData> getOfflineLicenseProof();
}
