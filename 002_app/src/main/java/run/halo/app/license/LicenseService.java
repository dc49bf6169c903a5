package run.halo.app.license;

import reactor.core.publisher.Mono;

/**
 * Client of the licence server: reports and unbinds licence codes, and checks offline licences
 * against this device.
 */
public interface LicenseService {

    Mono<LicenseReportResponse> reportLicense(String licenseCode);

    Mono<LicenseUsage> unbindLicense(String licenseCode);

    boolean validateOfflineLicenseData(LicenseData licenseData);

    Mono<LicenseData> getOfflineLicenseProof();
}
