/*
 * Flattened request form of three intent shapes, told apart by the type string. The schema
 * documents it as one of the three intent records, while the record itself holds every field, all
 * nullable except type. Each extra constructor copies one shape and leaves null the fields that
 * shape lacks.
 */
package run.halo.appstore.installation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.DiscriminatorMapping;
import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

/**
 * Setting ignoreUnknown to false makes a misspelled property fail deserialization instead of
 * quietly leaving that field null.
 */
@JsonIgnoreProperties(ignoreUnknown = false)
@Schema(
    discriminatorProperty = "type",
    oneOf = {
        StoreLatestInstallationIntent.class,
        StoreReleaseInstallationIntent.class,
        InstalledUpdateInstallationIntent.class
    },
    discriminatorMapping = {
        @DiscriminatorMapping(
            value = "store-latest",
            schema = StoreLatestInstallationIntent.class
        ),
        @DiscriminatorMapping(
            value = "store-release",
            schema = StoreReleaseInstallationIntent.class
        ),
        @DiscriminatorMapping(
            value = "installed-update",
            schema = InstalledUpdateInstallationIntent.class
        )
    }
)
public record InstallationTargetIntent(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String type,
    @Nullable
    @Schema(nullable = true)
    String appName,
    @Nullable
    @Schema(nullable = true)
    String releaseName,
    @Nullable
    @Schema(nullable = true)
    String preferredAssetName,
    @Nullable
    @Schema(nullable = true)
    LocalApplicationIdentity local,
    @Nullable
    @Schema(nullable = true)
    String expectedCurrentVersion,
    @Nullable
    @Schema(nullable = true)
    String expectedTargetVersion) {

    // Only type and appName are carried over; the release, asset, local identity and both versions
    // stay null.
    public InstallationTargetIntent(StoreLatestInstallationIntent intent) {
        this(intent.type(), intent.appName(), null, null, null, null, null);
    }

    public InstallationTargetIntent(StoreReleaseInstallationIntent intent) {
        this(
            intent.type(),
            intent.appName(),
            intent.releaseName(),
            intent.preferredAssetName(),
            null,
            null,
            null
        );
    }

    // An update intent names the local app rather than a store app, so appName stays null, while
    // both expected versions are copied.
    public InstallationTargetIntent(InstalledUpdateInstallationIntent intent) {
        this(
            intent.type(),
            null,
            null,
            null,
            intent.local(),
            intent.expectedCurrentVersion(),
            intent.expectedTargetVersion()
        );
    }
}
