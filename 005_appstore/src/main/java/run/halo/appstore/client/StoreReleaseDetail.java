/*
 * Release detail with notes and assets; the constructor stores an unmodifiable copy of assets and
 * rejects nulls.
 */
package run.halo.appstore.client;

import java.util.List;

public record StoreReleaseDetail(
    String name,
    String version,
    String requires,
    StoreReleaseNotes notes,
    List<StoreReleaseAsset> assets
) {

    public StoreReleaseDetail {
        assets = List.copyOf(assets);
    }
}
