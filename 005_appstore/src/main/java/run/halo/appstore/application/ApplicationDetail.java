/*
 * Detail view of one application: its summary plus an optional readme and counters, any of which
 * may be null. withApplication returns a copy in which only the summary is replaced and every
 * other field is kept.
 */
package run.halo.appstore.application;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

public record ApplicationDetail(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED) ApplicationSummary application,
    @Nullable @Schema(nullable = true) StoreContent readme,
    @Nullable @Schema(nullable = true) Integer commentCount,
    @Nullable @Schema(nullable = true) Integer views,
    @Nullable @Schema(nullable = true) Integer downloads
) {

    public ApplicationDetail withApplication(ApplicationSummary value) {
        return new ApplicationDetail(value, readme, commentCount, views, downloads);
    }
}
