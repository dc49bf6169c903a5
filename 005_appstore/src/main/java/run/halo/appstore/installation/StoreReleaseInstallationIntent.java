/*
 * Requests installing one specific release of a store application, optionally naming an asset to
 * prefer. The short constructor always sets the type to "store-release".
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record StoreReleaseInstallationIntent(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "store-release") String type,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String appName,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String releaseName,
        @Nullable @Schema(nullable = true) String preferredAssetName) {

    /**
     * preferredAssetName may be null, and the schema marks it nullable rather than required.
     */
    public StoreReleaseInstallationIntent(String appName, String releaseName,
            @Nullable String preferredAssetName) {
        this("store-release", appName, releaseName, preferredAssetName);
    }
}
