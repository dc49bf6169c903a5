/*
 * The user's consent for one reason, tied to the target revision shown in the matching
 * needs-confirmation outcome.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record InstallationTargetConfirmation(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstallationConfirmationReason reason,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String targetRevision) {
}
