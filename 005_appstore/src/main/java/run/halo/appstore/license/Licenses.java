package run.halo.appstore.license;

/**
 * Holds the licence manager that the plugins ask for their codes; null until one is set, which
 * the plugins take as "not licensed".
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
