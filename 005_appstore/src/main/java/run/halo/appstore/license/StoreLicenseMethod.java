/*
 * Billing terms of a Store license; automatic selection prefers lifetime, then yearly, then
 * monthly.
 */
package run.halo.appstore.license;

public enum StoreLicenseMethod {
    monthly,
    yearly,
    lifetime
}
