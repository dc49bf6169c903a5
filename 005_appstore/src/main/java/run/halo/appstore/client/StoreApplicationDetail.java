/*
 * Full Store application record with imagery and latest release detail.
 */
package run.halo.appstore.client;

public record StoreApplicationDetail(
    String name,
    StoreApplication.Type type,
    StoreApplicationImagery imagery,
    StoreReleaseDetail latestRelease,
    boolean downloadable
) {
}
