/*
 * Full store listing entry for one application, combining catalogue data, the latest release,
 * purchase and download flags, compatibility blockers and local installations into one immutable
 * record. Nested records describe screenshots, vendor, owner, licenses, links, open source status,
 * pricing and artifact identity, each under its own OpenAPI schema name. The two with-methods
 * return copies that replace only the installation or eligibility data, so the rest of a summary
 * can be built once and filled in later.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import org.springframework.lang.Nullable;

/**
 * Both with-methods pass every component positionally, so adding, removing or reordering a
 * component means updating their constructor calls in the same order.
 */
public record ApplicationSummary(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ApplicationType type,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String displayName,
    @Nullable @Schema(nullable = true) String description,
    @Nullable @Schema(nullable = true) String logo,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Screenshot> screenshots,
    @Nullable @Schema(nullable = true) Vendor vendor,
    @Nullable @Schema(nullable = true) Owner owner,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<String> tags,
    @Nullable @Schema(nullable = true) String categoryName,
    @Nullable @Schema(nullable = true) PriceConfig priceConfig,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<License> licenses,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<Link> links,
    @Nullable @Schema(nullable = true) OpenSource openSource,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean deprecated,
    @Nullable @Schema(nullable = true) String deprecationNote,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean featured,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean external,
    @Nullable @Schema(nullable = true) String externalUrl,
    @Nullable @Schema(nullable = true) Instant creationTimestamp,
    @Nullable @Schema(nullable = true) Instant latestReleaseTimestamp,
    @Nullable @Schema(nullable = true) ArtifactIdentity artifactIdentity,
    @Nullable @Schema(nullable = true) ApplicationReleaseSummary latestRelease,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean bought,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean downloadable,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean availableForPurchase,
    @Nullable @Schema(nullable = true) Boolean compatible,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        List<ApplicationBlocker> blockers,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        List<ApplicationInstallation> installations) {

    // The compact constructor runs for every instance, including the copies made by the
    // with-methods, and turns each list into an unmodifiable copy; a null list or null element
    // throws NullPointerException, so callers must pass empty lists rather than null.
    public ApplicationSummary {
        screenshots = List.copyOf(screenshots);
        tags = List.copyOf(tags);
        licenses = List.copyOf(licenses);
        links = List.copyOf(links);
        blockers = List.copyOf(blockers);
        installations = List.copyOf(installations);
    }

    // Rebuilds the record with every component unchanged except installations; for example,
    // passing List.of() gives the same summary with no installations. The constructor copies the
    // new list again, so the caller may keep changing its own list afterwards.
    public ApplicationSummary withInstallations(List<ApplicationInstallation> value) {
        return new ApplicationSummary(name, type, displayName, description, logo, screenshots,
            vendor, owner, tags, categoryName, priceConfig, licenses, links, openSource,
            deprecated, deprecationNote, featured, external, externalUrl, creationTimestamp,
            latestReleaseTimestamp, artifactIdentity, latestRelease, bought, downloadable,
            availableForPurchase, compatible, blockers, value);
    }

    // Rebuilds the record replacing only compatible and blockers; value may be null because that
    // component is nullable, but valueBlockers must be a non-null list without null elements or
    // the constructor throws.
    public ApplicationSummary withEligibility(@Nullable Boolean value,
            List<ApplicationBlocker> valueBlockers) {
        return new ApplicationSummary(name, type, displayName, description, logo, screenshots,
            vendor, owner, tags, categoryName, priceConfig, licenses, links, openSource,
            deprecated, deprecationNote, featured, external, externalUrl, creationTimestamp,
            latestReleaseTimestamp, artifactIdentity, latestRelease, bought, downloadable,
            availableForPurchase, value, valueBlockers, installations);
    }

    @Schema(name = "ApplicationScreenshot")
    public record Screenshot(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url,
        @Nullable @Schema(nullable = true) String description) {
    }

    @Schema(name = "ApplicationVendor")
    public record Vendor(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String displayName,
        @Nullable @Schema(nullable = true) String logo,
        @Nullable @Schema(nullable = true) String website) {
    }

    @Schema(name = "ApplicationOwner")
    public record Owner(
        @Nullable @Schema(nullable = true) String name,
        @Nullable @Schema(nullable = true) String displayName,
        @Nullable @Schema(nullable = true) String avatar,
        @Nullable @Schema(nullable = true) String bio) {
    }

    @Schema(name = "ApplicationLicense")
    public record License(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url,
        @Nullable @Schema(nullable = true) String spdxId) {
    }

    @Schema(name = "ApplicationLink")
    public record Link(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url) {
    }

    @Schema(name = "ApplicationOpenSource")
    public record OpenSource(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean closed,
        @Nullable @Schema(nullable = true) String repo) {
    }

    // Pairs the pricing mode with an optional one-time price held as a Long.
    @Schema(name = "ApplicationPrice")
    public record PriceConfig(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ApplicationPriceMode mode,
        @Nullable @Schema(nullable = true) Long oneTimePrice) {
    }

    // Both parts are nullable, so an identity may be present with either part missing.
    @Schema(name = "ApplicationArtifactIdentity")
    public record ArtifactIdentity(
        @Nullable @Schema(nullable = true) String type,
        @Nullable @Schema(nullable = true) String metadataName) {
    }
}
