/*
 * An outcome that asks the user to confirm one reason before going ahead. It carries a preview of
 * the target and the revision that a confirmation must send back.
 */
package run.halo.appstore.installation;

import io.swagger.v3.oas.annotations.media.Schema;

public record InstallationTargetNeedsConfirmation(
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = "needs-confirmation")
    String status,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String targetRevision,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstallationConfirmationReason reason,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    InstallationTargetPreview target
) implements InstallationTargetPreparationOutcome {

    /**
     * Sets status to "needs-confirmation", the discriminator value for this outcome, so callers
     * need not supply it.
     */
    public InstallationTargetNeedsConfirmation(
        String targetRevision,
        InstallationConfirmationReason reason,
        InstallationTargetPreview target
    ) {
        this("needs-confirmation", targetRevision, reason, target);
    }
}
