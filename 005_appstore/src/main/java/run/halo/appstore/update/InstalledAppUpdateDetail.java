/*
 * Response record with presentation details for updating one installed application to a given
 * target version. It holds identity and the bound Store name, plus a logo, a cover image and
 * release notes as HTML, each of which may be null.
 */
package run.halo.appstore.update;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record InstalledAppUpdateDetail(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstalledAppKind kind,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String name,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String storeAppName,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String targetVersion,
    @Nullable
    @Schema(nullable = true)
    String logo,
    @Nullable
    @Schema(nullable = true)
    String cover,
    @Nullable
    @Schema(nullable = true)
    String releaseNotesHtml
) {
}
