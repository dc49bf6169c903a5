package run.halo.app.license;

/**
 * Holds the licence manager; null until one is set, which callers take as "not licensed".
 */
public final class Licenses {

    private static volatile LicenseManager licenseManager;

    private Licenses() {
    }

    public static LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public static void setLicenseManager(LicenseManager manager) {
        licenseManager = manager;
    }
}
