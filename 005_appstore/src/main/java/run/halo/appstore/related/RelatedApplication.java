/*
 * One related-application entry: the store name, its group, the store summary when one was found,
 * and whether it is installable. The service sets reason exactly when installable is false.
 */
package run.halo.appstore.related;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.Nullable;

import run.halo.appstore.application.ApplicationSummary;

public record RelatedApplication(
    @Schema(requiredMode = REQUIRED)
    String appName,
    @Schema(requiredMode = REQUIRED)
    RelatedApplicationGroup group,
    @Nullable
    @Schema(nullable = true)
    ApplicationSummary application,
    @Schema(requiredMode = REQUIRED)
    boolean installable,
    @Nullable
    @Schema(nullable = true)
    RelatedApplicationReason reason
) {
}
