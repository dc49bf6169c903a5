package run.halo.appstore.license;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface LicenseService {
    Flux<StoreLicense> listActiveLicenses(String appName);

    Mono<Void> reportLicense(Activation activation);

    /**
     * Generate the license code of a Store license for this device.
     *
     * @param licenseName is the Store license name
     * @return a license code
     */
    Mono<String> generateLicenseCode(String licenseName);

    /**
     * Delete the usage that the given license code registered for the current instance.
     */
    Mono<LicenseUsageDeletionResult> deleteCurrentLicenseUsage(String activationCode);

    Mono<Boolean> validateOfflineLicenseData(LicenseData licenseData);

    Mono<LicenseData> getOfflineLicenseProof();
}
