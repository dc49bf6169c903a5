package run.halo.appstore.license;

/**
 * High-level license state of an installed application.
 */
public enum InstalledLicenseStatus {
  NOT_REQUIRED,
  NOT_ACTIVATED,
  ACTIVATING,
  ACTIVE,
  EXPIRED,
  ERROR,
  DEACTIVATING,
  CONFLICT
}
