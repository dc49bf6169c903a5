/*
 * Store-side summary shown next to an installed app: name, display name, optional logo and
 * screenshots.
 */
package run.halo.appstore.update;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.springframework.lang.Nullable;

import run.halo.appstore.application.ApplicationSummary;

public record InstalledApplicationStore(
    @Schema(requiredMode = REQUIRED) String name,
    @Schema(requiredMode = REQUIRED) String displayName,
    @Schema(nullable = true) @Nullable String logo,
    @Schema(requiredMode = REQUIRED) List<ApplicationSummary.Screenshot> screenshots
) {

    /**
     * screenshots becomes an unmodifiable copy, so a null list or a null element fails
     * construction.
     */
    public InstalledApplicationStore {
        screenshots = List.copyOf(screenshots);
    }
}
