package run.halo.appstore.license;

import java.util.Optional;

/**
 * Hands the plugins the licence code of a store app.
 */
public interface LicenseManager {

    Optional<String> getLicenseCode(String appId);
}
