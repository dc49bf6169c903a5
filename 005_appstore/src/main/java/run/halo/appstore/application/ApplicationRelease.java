/*
 * One published release of an application, with its version, requirement string, compatibility,
 * pre-release and latest flags, optional publish time, notes and owner, and its assets. Each asset
 * nests a spec holding an optional size, state and artifact. The nested records get schema names
 * prefixed with Application.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import org.springframework.lang.Nullable;

public record ApplicationRelease(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String displayName,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String version,
    @Nullable @Schema(nullable = true) String requires,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean compatible,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean preRelease,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean latest,
    @Nullable @Schema(nullable = true) Instant publishTimestamp,
    @Nullable @Schema(nullable = true) StoreContent notes,
    @Nullable @Schema(nullable = true) ApplicationSummary.Owner owner,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Asset> assets
) {

    /**
     * Copies assets into an immutable list. A null list or a null asset throws
     * NullPointerException.
     */
    public ApplicationRelease {
        assets = List.copyOf(assets);
    }

    /**
     * Returns a copy that differs only in the compatible flag. The canonical constructor runs
     * again, so assets goes through List.copyOf once more.
     */
    public ApplicationRelease withCompatibility(boolean compatible) {
        return new ApplicationRelease(name, displayName, version, requires, compatible,
            preRelease, latest, publishTimestamp, notes, owner, assets);
    }

    /**
     * Published in the OpenAPI schema as ApplicationAsset. It pairs the asset name with its spec.
     */
    @Schema(name = "ApplicationAsset")
    public record Asset(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Spec spec
    ) {

        /**
         * Only name is required. Size, state and artifact may each be null.
         */
        @Schema(name = "ApplicationAssetSpec")
        public record Spec(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Nullable @Schema(nullable = true) Long size,
            @Nullable @Schema(nullable = true) String state,
            @Nullable @Schema(nullable = true) Artifact artifact
        ) {
        }

        /**
         * All three fields are optional strings, and any of them may be null.
         */
        @Schema(name = "ApplicationAssetArtifact")
        public record Artifact(
            @Nullable @Schema(nullable = true) String state,
            @Nullable @Schema(nullable = true) String type,
            @Nullable @Schema(nullable = true) String metadataName
        ) {
        }
    }
}
